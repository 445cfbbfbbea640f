/*
 * Stores ranks in the "ranks" MongoDB collection. Each rank is converted through Gson JSON in both
 * directions and is keyed by its id.
 */
package rip.veax.hydra.rank.repository

import com.mongodb.client.MongoCollection
import com.mongodb.client.model.Filters
import org.bson.Document
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.database.DatabaseHandler
import rip.veax.hydra.database.mongo.Repository
import rip.veax.hydra.rank.data.Rank

class RankRepository(private val instance: HydraAPI) : Repository<String, Rank> {
    private val collection = instance.databaseHandler.mongoDB.getCollection("ranks")

    // Ranks are keyed by their lower-cased id
    override fun pull(): MutableMap<String, Rank> {
        // Two ids that differ only in case map to the same key, and the later document replaces
        // the earlier one.
        return collection.find().map { instance.gson.fromJson(it.toJson(), Rank::class.java) }
            .associateBy { it.id.lowercase() }
            .toMutableMap()
    }

    /**
     * Matches on the exact id and uses $set to write every serialized field. The result reports
     * whether the server acknowledged the write, not whether a document matched.
     */
    override fun update(value: Rank): Boolean {
        return collection.updateOne(
            Filters.eq("_id", value.id),
            Document("\$set", Document.parse(instance.gson.toJson(value))),
            DatabaseHandler.UPDATE_OPTIONS
        ).wasAcknowledged()
    }

    override fun delete(value: Rank): Boolean {
        return collection.deleteOne(Filters.eq("_id", value.id)).wasAcknowledged()
    }

    /**
     * The id is matched exactly and not lower-cased, unlike the keys of the handler's cache.
     */
    override fun findById(id: String): Rank? {
        val document = collection.find(Filters.eq("_id", id)).first()
        return if (document == null) {
            null
        } else instance.gson.fromJson(document.toJson(), Rank::class.java)
    }
}
