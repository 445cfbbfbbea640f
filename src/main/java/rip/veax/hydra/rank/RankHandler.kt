/*
 * Loads every stored rank into a cache keyed by lower-cased id, makes sure a default rank exists,
 * then registers a listener for rank changes.
 */
package rip.veax.hydra.rank

import rip.veax.hydra.HydraAPI
import rip.veax.hydra.rank.data.Rank
import rip.veax.hydra.rank.listener.RankListener
import rip.veax.hydra.rank.repository.RankRepository

class RankHandler(private val instance: HydraAPI) {
    companion object {
        const val UPDATE_ID = "RANK_UPDATE"
        const val DELETE_ID = "RANK_DELETE"
    }

    val cache = HashMap<String, Rank>()
    val repository = RankRepository(instance)
    val defaultRank: Rank

    init {
        // The cache must be filled first, because loadDefaultRank checks it before creating
        // anything.
        cache.putAll(repository.pull())
        defaultRank = loadDefaultRank()

        instance.databaseHandler.symbiote.addListener(RankListener(instance))
    }

    /**
     * Case-insensitive, so findById("VIP") reads the key "vip".
     */
    fun findById(id: String) = cache[id.lowercase()]

    private fun loadDefaultRank(): Rank {
        if (cache.containsKey("default")) {
            return cache["default"]!!
        }

        val toReturn = Rank("Default")
        // Rank("Default") lower-cases to "default". It is cached only if the write was
        // acknowledged, but it is returned either way.
        if (repository.update(toReturn)) {
            cache[toReturn.id.lowercase()] = toReturn
        }

        return toReturn
    }
}
