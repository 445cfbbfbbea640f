/*
 * Grant records a rank assignment from a sender to a target, with optional server-group scopes, a
 * duration and removal details. Its state checks compare these fields with the current wall-clock
 * time. Its rank-derived answers look up the stored rank id through the HydraAPI singleton's rank
 * handler on each call.
 */
package rip.veax.hydra.grant.data

import com.google.gson.annotations.SerializedName
import java.util.UUID
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.network.data.Server
import rip.veax.hydra.rank.data.Rank

class Grant(
    @SerializedName(value = "_id")
    val id: UUID,
    @get:JvmName("getRank_2")
    val rank: String,
    val target: UUID,
    val sender: UUID
) {
    companion object {
        const val REMOVE_ID = "GRANT_REMOVE"
        const val EXECUTE_ID = "GRANT_EXECUTE"
    }

    var scopes: MutableSet<String> = HashSet()

    /**
     * Zero means permanent; any other value is a length in milliseconds counted from created.
     */
    var duration: Long = 0L
    var reason: String = ""

    /**
     * A grant counts as removed only when removedReason, removed and remover are all non-null.
     */
    var removedReason: String? = null

    var created: Long = System.currentTimeMillis()
    var removed: Long? = null
    var remover: UUID? = null

    fun isActive(): Boolean {
        return !isVoided() && !isRemoved()
    }

    fun isVoided(): Boolean {
        // Example: created 1000 and duration 500 give 0 remaining at time 1500, so the grant is
        // voided from then on; permanent grants are never voided.
        return duration != 0L && ((created + duration) - System.currentTimeMillis()) <= 0
    }

    fun isRemoved(): Boolean {
        return removed != null && removedReason != null && remover != null
    }

    fun getTimeAgo(): Long {
        return System.currentTimeMillis() - created
    }

    fun getVoidedAt(): Long {
        return created + duration
    }

    /**
     * Goes negative once the grant has lapsed; for a permanent grant it is just the negative age.
     */
    fun getRemaining(): Long {
        return (created + duration) - System.currentTimeMillis()
    }

    fun isGlobal(): Boolean {
        return scopes.isEmpty()
    }

    fun isScoped(): Boolean {
        return scopes.isNotEmpty()
    }

    fun isPermanent(): Boolean {
        return duration == 0L
    }

    fun isSubscription(): Boolean {
        return HydraAPI.instance.rankHandler.findById(rank)?.isSubscription() ?: false
    }

    fun getRank(): Rank? {
        return HydraAPI.instance.rankHandler.findById(rank)
    }

    fun getFixedRank(): Rank? {
        return HydraAPI.instance.rankHandler.findById(rank)
    }

    fun getPriority(): Int {
        return HydraAPI.instance.rankHandler.findById(rank)?.priority ?: 0
    }

    /**
     * Global grants pass at once; scoped grants pass only when one of their scopes names a known
     * group whose id equals the server's, ignoring case.
     */
    fun isValidOnServer(server: Server): Boolean {
        if (scopes.isNotEmpty()) {
            scopes.map { HydraAPI.instance.networkHandler.findGroupById(it) }
                .filterNotNull()
                .takeIf { groups -> groups.any {
                    it.id.equals(server.id, true) } } ?: return false
        }
        return true
    }
}
