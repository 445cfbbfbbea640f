/*
 * Stores profiles in the "profiles" MongoDB collection as JSON documents keyed by the profile UUID
 * string in _id, converting with the API's Gson in both directions. Writes either $set the fields
 * of a serialized Profile or replace a whole raw document with upsert. Lookups match by _id or by
 * an entry in the identifiers array, and alt lookup finds other profiles that share any
 * identifier.
 */
package rip.veax.hydra.profile.repository

import com.mongodb.client.MongoCollection
import com.mongodb.client.model.Filters.and
import com.mongodb.client.model.Filters.eq
import com.mongodb.client.model.Filters.not
import com.mongodb.client.model.Filters.or
import com.mongodb.client.model.ReplaceOptions
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.database.DatabaseHandler
import rip.veax.hydra.database.mongo.Repository
import rip.veax.hydra.profile.data.Profile
import org.bson.Document
import java.util.UUID

class ProfileRepository(private val instance: HydraAPI) : Repository<UUID, Profile> {

    val collection: MongoCollection<Document> = instance.databaseHandler.mongoDB.getCollection("profiles")

    /**
     * Hidden from callers; it never reads the collection and always returns an empty map.
     */
    @Deprecated(message = "INVALID", level = DeprecationLevel.HIDDEN)
    override fun pull(): HashMap<UUID, Profile> {
        return hashMapOf()
    }

    override fun update(value: Profile): Boolean {
        // Only fields present in the Gson output are set, so fields absent from it keep their
        // stored values; whether a missing profile is inserted depends on
        // DatabaseHandler.UPDATE_OPTIONS.
        return collection.updateOne(
            eq("_id", value.id.toString()),
            Document("\$set", Document.parse(instance.gson.toJson(value))),
            DatabaseHandler.UPDATE_OPTIONS
        ).wasAcknowledged()
    }

    fun update(id: UUID, value: Document): Boolean {
        // replacement documents may not contain update operators
        return collection.replaceOne(
            eq("_id", id.toString()),
            Document.parse(value.toJson()),
            ReplaceOptions().upsert(true)
        ).wasAcknowledged()
    }

    override fun delete(value: Profile): Boolean {
        return collection.deleteOne(eq("_id", value.id.toString())).wasAcknowledged()
    }

    override fun findById(id: UUID): Profile? {
        val document = collection.find(eq("_id", id.toString())).first()
        return if (document != null) instance.gson.fromJson(document.toJson(), Profile::class.java) else null
    }

    fun findByAddress(address: String): Profile? {
        // When several profiles hold this address, which one is returned follows the server's
        // natural order.
        val document = collection.find(eq("identifiers", address)).limit(1).first()
        return if (document != null) instance.gson.fromJson(document.toJson(), Profile::class.java) else null
    }

    fun findAlts(profile: Profile): Set<Profile> {
        return this.findAlts(profile.id, profile.identifiers)
    }

    /**
     * No addresses means no alts; the query is not sent, as MongoDB rejects an $or with no clauses.
     */
    fun findAlts(uuid: UUID, addresses: Collection<String>): Set<Profile> {
        if (addresses.isEmpty()) return emptySet()
        return collection.find(
            and(
                not(eq("_id", uuid.toString())),
                or(addresses.map { eq("identifiers", it) })
            )
        ).map { instance.gson.fromJson(it.toJson(), Profile::class.java) }.toMutableSet()
    }
}
