/*
 * Creates and removes rank grants for players, and works out which rank decides each player's
 * displayed name. grant and remove must run off the primary thread. They save the grant through
 * the repository and then send a Symbiote packet; GrantListener is registered for those packets
 * when the handler is built. The setGlobal, setScoped and setSubscription methods cache one rank
 * per player. Each drops voided and removed grants, keeps the highest-priority rank and falls back
 * to the default rank. findDisplayName reads these caches when it can; otherwise it loads the
 * player's grants from the repository.
 */
package rip.veax.hydra.grant

import cc.fenlador.symbiote.Symbiote
import java.util.Optional
import java.util.UUID
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.grant.data.Grant
import rip.veax.hydra.grant.data.GrantAdapter
import rip.veax.hydra.grant.listener.GrantListener
import rip.veax.hydra.grant.repository.GrantRepository
import rip.veax.hydra.grant.service.GrantExpiryService
import rip.veax.hydra.network.data.Group
import rip.veax.hydra.network.data.Server
import rip.veax.hydra.profile.ProfileHandler
import rip.veax.hydra.profile.data.Profile
import rip.veax.hydra.rank.data.Rank

class GrantHandler(private val instance: HydraAPI) {

    /**
     * Filled by setGlobal. findDisplayName uses the cached path only when a player has an entry
     * here and in scoped.
     */
    val global = HashMap<UUID, Rank>()
    val scoped = HashMap<UUID, Rank>()
    /**
     * A missing key means the player has no subscription, because setSubscription removes the
     * entry when no grant qualifies.
     */
    val subscription = HashMap<UUID, Rank>()

    val active = HashMap<UUID, ArrayList<Grant>>()
    val repository = GrantRepository(instance)
    val expiryService = GrantExpiryService(instance)

    /**
     * Stays empty until setProvider is called, so findProvider returns an empty Optional before
     * then.
     */
    private var adapter: Optional<GrantAdapter> = Optional.empty()

    init {
        // Registered during construction, so the listener is in place before any grant or remove
        // call sends a packet.
        instance.databaseHandler.symbiote.addListener(GrantListener(instance))
    }

    fun grant(rank: Rank, target: UUID, sender: UUID, reason: String): Boolean {
        // Passes an empty scope set and a duration of 0 to the full overload.
        return grant(rank, target, sender, reason, hashSetOf(), 0)
    }

    fun grant(rank: Rank, target: UUID, sender: UUID, reason: String, duration: Long): Boolean {
        return grant(rank, target, sender, reason, hashSetOf(), duration)
    }

    fun grant(rank: Rank, target: UUID, sender: UUID, reason: String, scopes: Set<Group>): Boolean {
        return grant(rank, target, sender, reason, scopes, 0)
    }

    fun grant(
        rank: Rank,
        target: UUID,
        sender: UUID,
        reason: String,
        scopes: Set<Group>,
        duration: Long
    ): Boolean {
        // The check comes before anything is built or saved, so a call on the primary thread
        // writes nothing and sends nothing.
        if (instance.isPrimaryThread()) {
            throw IllegalStateException("Cannot grant on main thread.")
        }

        // Every grant gets a new random id, so granting the same rank twice makes two separate
        // grants.
        val uuid = UUID.randomUUID()
        val grant = Grant(uuid, rank.id, target, sender)

        grant.reason = reason
        // Only the group ids are stored. With no scopes the set is empty.
        grant.scopes = scopes.map { it.id }.toMutableSet()
        grant.duration = duration

        // The result of update is not checked here: the packet is always sent and the method
        // always returns true.
        repository.update(grant)

        instance.databaseHandler.symbiote.sendPacket(Symbiote(Grant.EXECUTE_ID, grant))

        return true
    }

    fun remove(grant: Grant, remover: UUID, reason: String): Boolean {
        if (instance.isPrimaryThread()) {
            throw IllegalStateException("Cannot grant on main thread.")
        }

        // The grant passed in is changed in place, so the caller's object shows the removal even
        // if saving fails.
        grant.remover = remover
        grant.removed = System.currentTimeMillis()
        grant.removedReason = reason

        val toReturn = repository.update(grant)

        // The removal is broadcast only when the repository reports a successful update.
        if (toReturn) {
            instance.databaseHandler.symbiote.sendPacket(Symbiote(Grant.REMOVE_ID, grant))
        }

        return toReturn
    }

    fun findDisplayName(profile: Profile, server: Server): String {
        return findDisplayName(profile.id, profile.name, server)
    }

    fun findDisplayName(id: UUID, server: Server): String {
        return findDisplayName(id, instance.profileHandler.findName(id), server)
    }

    fun findDisplayName(id: UUID, server: Server, grants: Set<Grant>): String {
        return findDisplayName(instance.profileHandler.findName(id), server, grants)
    }

    fun findDisplayName(id: UUID, name: String, server: Server): String {
        // The console id returns a fixed name without looking at caches or grants.
        if (id == ProfileHandler.CONSOLE_UUID) {
            return "§4Console"
        }

        // cached ranks are used when both global and scoped ranks are loaded for this player
        if (global.containsKey(id) && scoped.containsKey(id)) {
            var toReturn = ""

            if (subscription.containsKey(id)) {
                // The two bracket markers are stripped before colour codes are converted; for
                // example "&8[&6VIP&8]" becomes "&6VIP" and then "§6VIP".
                toReturn += subscription[id]!!.prefix.replace("&8[", "").replace("&8]", "").replace("&", "§")
            }

            // The name colour comes from findBestRank, which picks the global rank when both ranks
            // have the same priority.
            toReturn += findBestRank(id).color.replace("&", "§") + name
            return toReturn
        }

        // On the primary thread with no cached ranks, the repository is not queried and the plain
        // name is returned in white.
        if (instance.isPrimaryThread()) {
            return "§f$name"
        }

        // Off the primary thread, every grant of the player is loaded and resolved by the
        // grant-set overload.
        return findDisplayName(name, server, repository.findAllByPlayer(id))
    }

    fun findDisplayName(name: String, server: Server, grants: Set<Grant>): String {
        // Unlike findBestRank, global grants here are not filtered with isValidOnServer. Sorting
        // by priority and then reversing puts the highest priority first.
        val globalRank = grants
            .filter { it.isGlobal() && !it.isVoided() && !it.isRemoved() }
            .mapNotNull { it.getRank() }
            .filter { !it.isSubscription() }
            .sortedBy { it.priority }
            .reversed()
            .firstOrNull() ?: instance.rankHandler.defaultRank

        val scopedRank = grants
            .filter { it.isScoped() && it.isValidOnServer(server) && !it.isVoided() && !it.isRemoved() }
            .mapNotNull { it.getRank() }
            .filter { !it.isSubscription() }
            .sortedBy { it.priority }
            .reversed()
            .firstOrNull() ?: instance.rankHandler.defaultRank

        // Can be null; the prefix then counts as an empty string, so only colour and name are
        // returned.
        val subscription = grants
            .filter { it.isGlobal() && it.isSubscription() && !it.isVoided() && !it.isRemoved() }
            .mapNotNull { it.getRank() }
            .sortedBy { it.priority }
            .reversed()
            .firstOrNull()

        // As in findBestRank, a tie in priority uses the global rank's colour.
        return (subscription?.prefix ?: "").replace("&8[", "").replace("&8]", "").replace("&", "§") +
                (if (globalRank.priority >= scopedRank.priority) globalRank.color.replace(
                    "&",
                    "§"
                ) else scopedRank.color.replace("&", "§")) +
                name
    }

    fun findGlobalRank(uuid: UUID): Rank {
        return global[uuid] ?: instance.rankHandler.defaultRank
    }

    fun findScopedRank(uuid: UUID): Rank {
        return scoped[uuid] ?: instance.rankHandler.defaultRank
    }

    fun findSubscription(uuid: UUID): Rank? {
        return subscription[uuid]
    }

    fun findBestRank(uuid: UUID): Rank {
        val globalRank = findGlobalRank(uuid)
        val scopedRank = findScopedRank(uuid)

        // For example, a global priority of 10 against a scoped priority of 10 returns the global
        // rank, while 10 against 20 returns the scoped one.
        return if (globalRank.priority >= scopedRank.priority) globalRank else scopedRank
    }

    fun findBestRank(grants: Set<Grant>, server: Server): Rank {
        val globalRank = grants
            .filter { it.isGlobal() && it.isValidOnServer(server) && !it.isVoided() && !it.isRemoved() }
            .mapNotNull { it.getRank() }
            .filter { !it.isSubscription() }
            .sortedBy { it.priority }
            .reversed()
            .firstOrNull() ?: instance.rankHandler.defaultRank

        val scopedRank = grants
            .filter { it.isScoped() && it.isValidOnServer(server) && !it.isVoided() && !it.isRemoved() }
            .mapNotNull { it.getRank() }
            .filter { !it.isSubscription() }
            .sortedBy { it.priority }
            .reversed()
            .firstOrNull() ?: instance.rankHandler.defaultRank

        return if (globalRank.priority >= scopedRank.priority) globalRank else scopedRank
    }

    fun findGlobalGrant(uuid: UUID, server: Server, grants: Set<Grant>): Grant? {
        // Sorting uses the grant's own getPriority, not the rank's priority, and subscription
        // grants are left out.
        return grants
            .filter { it.isGlobal() && !it.isVoided() && it.isValidOnServer(server) && !it.isRemoved() && !it.isSubscription() }
            .sortedBy { it.getPriority() }
            .reversed()
            .firstOrNull()
    }

    fun findScopedGrant(uuid: UUID, server: Server, grants: Set<Grant>): Grant? {
        return grants
            .filter { it.isScoped() && it.isValidOnServer(server) && !it.isVoided() && !it.isRemoved() && !it.isSubscription() }
            .sortedBy { it.getPriority() }
            .reversed()
            .firstOrNull()
    }

    /**
     * Only global subscription grants count here, and no server check is made.
     */
    fun findSubscriptionGrant(uuid: UUID, grants: Collection<Grant>): Grant? {
        return grants
            .filter { it.isGlobal() && it.isSubscription() && !it.isVoided() && !it.isRemoved() }
            .sortedBy { it.getPriority() }
            .reversed()
            .firstOrNull()
    }

    fun setScoped(uuid: UUID, server: Server, grants: Collection<Grant>) {
        val rank = grants
            .filter { it.isScoped() && it.isValidOnServer(server) && !it.isVoided() && !it.isRemoved() }
            .mapNotNull { it.getRank() }
            .filter { !it.isSubscription() }
            .sortedBy { it.priority }
            .reversed()
            .firstOrNull() ?: instance.rankHandler.defaultRank

        // Stores the default rank when nothing matches, so after this call the player always has
        // an entry in scoped.
        scoped[uuid] = rank
    }

    fun setGlobal(uuid: UUID, server: Server, grants: Collection<Grant>) {
        val rank = grants
            .filter { it.isGlobal() && it.isValidOnServer(server) && !it.isVoided() && !it.isRemoved() }
            .mapNotNull { it.getRank() }
            .filter { !it.isSubscription() }
            .sortedBy { it.priority }
            .reversed()
            .firstOrNull() ?: instance.rankHandler.defaultRank

        // Like setScoped, this always stores a rank, so calling both enables the cached path in
        // findDisplayName.
        global[uuid] = rank
    }

    fun setSubscription(uuid: UUID, grants: Collection<Grant>) {
        val rank = grants
            .filter { it.isGlobal() && it.isSubscription() && !it.isVoided() && !it.isRemoved() }
            .mapNotNull { it.getRank() }
            .filter { it.isSubscription() }
            .sortedBy { it.priority }
            .reversed()
            .firstOrNull() ?: run {
            subscription.remove(uuid)
            return
        }

        subscription[uuid] = rank
    }

    fun setSubscription(uuid: UUID, rank: Rank) {
        // Sets the rank directly without checking any grants, replacing whatever
        // setSubscription(uuid, grants) stored.
        subscription[uuid] = rank
    }

    fun findProvider(): Optional<GrantAdapter> {
        return adapter
    }

    fun setProvider(adapter: GrantAdapter?) {
        // Passing null clears the provider again.
        this.adapter = Optional.ofNullable(adapter)
    }
}
