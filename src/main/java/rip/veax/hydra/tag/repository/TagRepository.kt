/*
 * Stores Tag objects in the Mongo "tags" collection, converting each between Gson JSON and BSON
 * documents; every read and write matches on the _id field.
 */
package rip.veax.hydra.tag.repository

import com.mongodb.client.model.Filters
import org.bson.Document
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.database.DatabaseHandler
import rip.veax.hydra.database.mongo.Repository
import rip.veax.hydra.tag.data.Tag
import java.util.Locale

class TagRepository(private val instance: HydraAPI) : Repository<String, Tag> {
    private val collection = instance.databaseHandler.mongoDB.getCollection("tags")

    // Tags are keyed by their lower-cased id.
    override fun pull(): MutableMap<String, Tag> {
        return collection.find().map { instance.gson.fromJson(it.toJson(), Tag::class.java) }
            .associateBy { it.id.lowercase(Locale.getDefault()) }.toMutableMap()
    }

    /**
     * Returns whether the server acknowledged the write, not whether any document matched.
     */
    override fun update(value: Tag): Boolean {
        // Matches the exact id, while pull keys by lower case, so callers must pass the stored
        // casing.
        return collection.updateOne(Filters.eq("_id", value.id), Document(
            "\$set", Document.parse(instance.gson.toJson(value))
        ), DatabaseHandler.UPDATE_OPTIONS).wasAcknowledged()
    }

    override fun delete(value: Tag): Boolean {
        return collection.deleteOne(Filters.eq("_id", value.id)).wasAcknowledged()
    }

    override fun findById(id: String): Tag? {
        // A missing document returns null before Gson parses anything.
        return instance.gson.fromJson(collection.find(Filters.eq("_id", id)).first()?.toJson() ?: return null, Tag::class.java)
    }
}
