/*
 * Walks one mute through punish, storage, the broadcast packet, the mute checks and pardon. A
 * listener on the PUNISHMENT id captures the broadcast, which carries the display strings and the
 * stored id. The test then reads the record back by that id.
 */
package rip.veax.hydra.punishment

import cc.fenlador.symbiote.parasite.Parasite
import cc.fenlador.symbiote.parasite.ParasiteListener
import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rip.veax.hydra.TestHydra
import rip.veax.hydra.TestHydra.await
import rip.veax.hydra.TestHydra.off
import rip.veax.hydra.profile.ProfileHandler.Companion.CONSOLE_UUID
import rip.veax.hydra.punishment.data.Punishment

class PunishmentHandlerTest {

    private val api = TestHydra.api
    private val punishmentHandler = api.punishmentHandler

    /**
     * Records every packet sent under PUNISHMENT; its list is thread-safe because packets arrive
     * asynchronously.
     */
    class PunishmentListener : ParasiteListener {
        val received = CopyOnWriteArrayList<JsonObject>()

        @Parasite(id = "PUNISHMENT")
        fun onPunishment(data: JsonObject) {
            received.add(data)
        }
    }

    @Test
    fun `punish stores and announces a mute, and pardon lifts it`() {
        val listener = PunishmentListener()
        api.databaseHandler.symbiote.addListener(listener)
        val victim = UUID.randomUUID()

        assertTrue(off { punishmentHandler.punish(Punishment.Type.MUTE, victim, CONSOLE_UUID, "spam", "hub", false, "§7Steve", "§4Console") })
        await { listener.received.isNotEmpty() }
        val packet = listener.received.single()
        assertEquals("§7Steve", packet["victimDisplay"].asString)
        assertEquals("§4Console", packet["senderDisplay"].asString)

        val stored = off { punishmentHandler.repository.findById(UUID.fromString(packet["_id"].asString)) }!!
        assertEquals(victim, stored.victim)
        assertEquals("spam", stored.reason)

        // The mutes map is filled by hand here, so the mute checks see the stored punishment.
        punishmentHandler.mutes[victim] = hashSetOf(stored)
        assertTrue(punishmentHandler.isMuted(victim))
        // A MUTE counts as muted but not as ghost muted.
        assertFalse(punishmentHandler.isGhostMuted(victim))

        assertTrue(off { punishmentHandler.pardon(stored, CONSOLE_UUID, "appealed", false, "§7Steve", "§4Console") })
        // Checked straight after pardon returns, with no wait.
        assertFalse(punishmentHandler.isMuted(victim))
    }
}
