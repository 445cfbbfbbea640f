/*
 * GrantListener handles network messages that execute or remove a grant. Each handler reads the
 * target, acts only if that target already has an entry in the handler's active map, and decodes
 * the payload into a Grant. It then updates that cached list and recomputes the target's rank on
 * the resolved server. Finally it notifies the provider, if one is present.
 */
package rip.veax.hydra.grant.listener

import cc.fenlador.symbiote.parasite.Parasite
import cc.fenlador.symbiote.parasite.ParasiteListener
import com.google.gson.JsonObject
import java.util.UUID
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.grant.data.Grant
import rip.veax.hydra.network.data.Server
import rip.veax.hydra.rank.data.Rank

class GrantListener(private val instance: HydraAPI) : ParasiteListener {

    @Parasite(id = Grant.EXECUTE_ID)
    fun onGrantExecute(data: JsonObject) {
        val target = UUID.fromString(data.get("target").asString)
        if (!instance.grantHandler.active.containsKey(target)) return
        val grant: Grant = instance.gson.fromJson(data, Grant::class.java)
        // The grant is stored before the rank lookup, so a grant with an unknown rank id stays in
        // the list while the recompute and callbacks are skipped.
        instance.grantHandler.active[target]!!.add(grant)
        val rank: Rank = instance.rankHandler.findById(grant.rank) ?: return
        instance.grantHandler.findProvider().ifPresent { it.onGrantApply(target, grant) }

        // A lower priority has been granted
        val priority: Int = rank.priority
        // Picks the rank the new grant competes with: the subscription rank, the global rank or
        // the scoped rank.
        val current: Rank? =
            if (grant.isGlobal()) {
                if (rank.isSubscription()) instance.grantHandler.findSubscription(target)
                else instance.grantHandler.findGlobalRank(target)
            } else instance.grantHandler.findScopedRank(target)

        // Example: a new priority of 10 against a current 20 returns early with the grant already
        // stored; equal priority continues, and a missing current rank counts as 0.
        if (priority < (current?.priority ?: 0)) return
        val grants = instance.grantHandler.active[target] ?: ArrayList()
        // Prefers the server this network handler runs on, and otherwise looks up the server the
        // target is on.
        val server: Server? = HydraAPI.instance.networkHandler.server ?: instance.networkHandler.findServer(target)
        if (server == null) {
            println("Tried to update rank for $target but user not online?")
            return
        }

        if (grant.isGlobal()) {
            if (rank.isSubscription()) instance.grantHandler.setSubscription(target, grants)
            else instance.grantHandler.setGlobal(target, server, grants)
        } else instance.grantHandler.setScoped(target, server, grants)

        instance.grantHandler.findProvider().ifPresent { it.onGrantChange(target, grant) }
    }

    @Parasite(id = Grant.REMOVE_ID)
    fun onGrantRemove(data: JsonObject) {
        val target = UUID.fromString(data.get("target").asString)
        if (!instance.grantHandler.active.containsKey(target)) return
        val grant: Grant = instance.gson.fromJson(data, Grant::class.java)
        // Replacing any copy with the same id lets the payload's removal fields take its place; if
        // there was no copy, the grant is simply added.
        instance.grantHandler.active[target]!!.removeIf { it.id == grant.id }
        instance.grantHandler.active[target]!!.add(grant)
        val grants = instance.grantHandler.active[target]!!
        val server: Server? = HydraAPI.instance.networkHandler.server ?: instance.networkHandler.findServer(target)
        if (server == null) {
            println("Tried to update rank for $target but user not online?")
            return
        }

        if (grant.isScoped()) instance.grantHandler.setScoped(target, server, grants)
        else if (grant.isGlobal()) {
            // isSubscription is false when the rank id is unknown, so such grants are recomputed
            // through setGlobal.
            if (grant.isSubscription()) instance.grantHandler.setSubscription(target, grants)
            else instance.grantHandler.setGlobal(target, server, grants)
        }
        instance.grantHandler.findProvider().ifPresent { it.onGrantRemove(target, grant) }
    }
}
