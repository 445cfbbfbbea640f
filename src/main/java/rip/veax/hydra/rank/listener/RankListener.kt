package rip.veax.hydra.rank.listener

import cc.fenlador.symbiote.parasite.Parasite
import cc.fenlador.symbiote.parasite.ParasiteListener

import com.google.gson.JsonObject

import rip.veax.hydra.HydraAPI
import rip.veax.hydra.rank.RankHandler
import rip.veax.hydra.rank.data.Rank

class RankListener(private val instance: HydraAPI) : ParasiteListener {

    @Parasite(id = RankHandler.DELETE_ID)
    fun onDelete(data: JsonObject) {
        // A delete packet carries only "_id"; it is lowercased to match the cache keys, so "Mod"
        // removes "mod".
        instance.rankHandler.cache.remove(data.get("_id").asString.lowercase())
    }

    /**
     * The whole rank arrives as the packet's data.
     */
    @Parasite(id = RankHandler.UPDATE_ID)
    fun onUpdate(data: JsonObject) {
        // Will either create or edit, keyed by lowercased id like the rest of the cache.
        val rank = instance.gson.fromJson(data, Rank::class.java)
        instance.rankHandler.cache[rank.id.lowercase()] = rank
    }

}
