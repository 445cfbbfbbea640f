/*
 * Creates and pardons punishment records, writing each through PunishmentRepository. When a write
 * is acknowledged, the record is broadcast as a "PUNISHMENT" packet over the database handler's
 * Symbiote, with victim and sender display names added. Three punish overloads fill in an empty
 * identifier list, a zero duration, or both, then delegate to the full overload. Both writing
 * methods refuse to run on the primary thread. Mute checks read an in-memory map of per-player
 * punishments that this class never writes.
 */
package rip.veax.hydra.punishment

import cc.fenlador.symbiote.Symbiote
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.punishment.data.Punishment
import rip.veax.hydra.punishment.repository.PunishmentRepository
import java.util.HashSet
import java.util.UUID

class PunishmentHandler(private val instance: HydraAPI) {

    /**
     * Keyed by player UUID; a player with no entry counts as not muted.
     */
    val mutes = hashMapOf<UUID, HashSet<Punishment>>()
    val repository = PunishmentRepository(instance)

    fun isMuted(uuid: UUID): Boolean {
        // Only entries of the matching type with remaining above zero count, and mutes and ghost
        // mutes are checked separately.
        return mutes.getOrDefault(uuid, hashSetOf()).any { it.type == Punishment.Type.MUTE && it.remaining > 0 }
    }

    fun isGhostMuted(uuid: UUID): Boolean {
        return mutes.getOrDefault(uuid, hashSetOf()).any { it.type == Punishment.Type.GHOST_MUTE && it.remaining > 0 }
    }

    /**
     * Shortest form: passes no identifiers and a duration of 0L.
     */
    fun punish(
        type: Punishment.Type,
        victim: UUID,
        sender: UUID,
        reason: String,
        server: String,
        silent: Boolean,
        victimDisplay: String,
        senderDisplay: String
    ): Boolean {
        return this.punish(
            type = type,
            victim = victim,
            identifiers = arrayListOf(),
            sender = sender,
            reason = reason,
            server = server,
            duration = 0L,
            silent = silent,
            victimDisplay = victimDisplay,
            senderDisplay = senderDisplay
        )
    }

    /**
     * Same as above, but with the duration supplied by the caller.
     */
    fun punish(
        type: Punishment.Type,
        victim: UUID,
        sender: UUID,
        reason: String,
        server: String,
        duration: Long,
        silent: Boolean,
        victimDisplay: String,
        senderDisplay: String
    ): Boolean {
        return this.punish(
            type = type,
            victim = victim,
            identifiers = arrayListOf(),
            sender = sender,
            reason = reason,
            server = server,
            duration = duration,
            silent = silent,
            victimDisplay = victimDisplay,
            senderDisplay = senderDisplay
        )
    }

    /**
     * Takes identifiers from the caller but fixes the duration at 0L.
     */
    fun punish(
        type: Punishment.Type,
        victim: UUID,
        identifiers: ArrayList<String>,
        sender: UUID,
        reason: String,
        server: String,
        silent: Boolean,
        victimDisplay: String,
        senderDisplay: String
    ): Boolean {
        return this.punish(
            type = type,
            victim = victim,
            identifiers = identifiers,
            sender = sender,
            reason = reason,
            server = server,
            duration = 0L,
            silent = silent,
            victimDisplay = victimDisplay,
            senderDisplay = senderDisplay
        )
    }

    fun punish(
        type: Punishment.Type,
        victim: UUID,
        identifiers: ArrayList<String>,
        sender: UUID,
        reason: String,
        server: String,
        duration: Long, silent: Boolean,
        victimDisplay: String,
        senderDisplay: String
    ): Boolean {
        // Throws IllegalStateException before anything is built or written, so callers must run
        // this off the primary thread.
        if (instance.isPrimaryThread()) {
            throw IllegalStateException("Cannot punish user on main thread.")
        }

        // Each call gets a fresh random UUID, so repeating the same arguments creates separate
        // records.
        val punishment = Punishment(UUID.randomUUID(), type, victim, sender).apply {
            this.silent = silent
            this.reason = reason
            this.server = server
            this.duration = duration
            this.identifiers = identifiers
        }

        // The packet is sent only after an acknowledged write; on false, nothing is broadcast and
        // false is returned.
        val toReturn = this.repository.update(punishment)
        if (toReturn) {
            // The display names go only into the broadcast JSON, not into the stored punishment.
            val punishmentObject = HydraAPI.instance.gson
                .toJsonTree(punishment)
                .asJsonObject
                .apply {
                    addProperty("victimDisplay", victimDisplay)
                    addProperty("senderDisplay", senderDisplay)
                }

            this.instance.databaseHandler.symbiote.sendPacket(Symbiote("PUNISHMENT", punishmentObject))
        }

        return toReturn
    }

    fun pardon(
        punishment: Punishment,
        pardoner: UUID,
        reason: String,
        silent: Boolean,
        victimDisplay: String,
        senderDisplay: String
    ): Boolean {
        if (instance.isPrimaryThread()) {
            throw IllegalStateException("Cannot punish user on main thread.")
        }

        // Mutates the caller's punishment in place before saving, so the object keeps its pardon
        // fields even if the write fails.
        punishment.apply {
            this.pardoner = pardoner
            // Pardon time in epoch milliseconds from the system clock.
            this.pardoned = System.currentTimeMillis()
            this.pardonReason = reason
            this.pardonedSilent = silent
        }

        val toReturn = this.repository.update(punishment)
        if (toReturn) {
            val punishmentObject = HydraAPI.instance.gson
                .toJsonTree(punishment)
                .asJsonObject
                .apply {
                    addProperty("victimDisplay", victimDisplay)
                    addProperty("senderDisplay", senderDisplay)
                }

            // Uses the same PUNISHMENT packet type as new punishments, so the packet type alone
            // does not mark this as a pardon.
            this.instance.databaseHandler.symbiote.sendPacket(Symbiote("PUNISHMENT", punishmentObject))
        }

        return toReturn
    }
}
