/*
 * Keeps grants in the grants collection of MongoDB, one document per grant with its id as the
 * string _id, converted to and from Grant by the API's Gson. Every call queries the collection, so
 * it blocks. findAllByPlayer matches on the target field, and pull returns an empty map, so there
 * is no bulk load.
 */
package rip.veax.hydra.grant.repository

import com.mongodb.client.model.Filters

import java.util.UUID

import kotlin.DeprecationLevel

import org.bson.Document

import rip.veax.hydra.HydraAPI
import rip.veax.hydra.database.DatabaseHandler
import rip.veax.hydra.database.mongo.Repository
import rip.veax.hydra.grant.data.Grant

class GrantRepository(private val instance: HydraAPI) : Repository<UUID, Grant> {

    private val collection = instance.databaseHandler.mongoDB.getCollection("grants")

    @Deprecated("empty()", level = DeprecationLevel.HIDDEN)
    override fun pull(): MutableMap<UUID, Grant> = hashMapOf()

    override fun findById(id: UUID): Grant? = collection.find(Filters.eq("_id", id.toString())).first()?.let { instance.gson.fromJson(it.toJson(), Grant::class.java) }

    fun findAllByPlayer(uuid: UUID): MutableSet<Grant> = collection.find(Filters.eq("target", uuid.toString())).map { instance.gson.fromJson(it.toJson(), Grant::class.java) }.toMutableSet()

    override fun update(value: Grant) = collection.updateOne(Filters.eq("_id", value.id.toString()), Document("\$set", Document.parse(instance.gson.toJson(value))), DatabaseHandler.UPDATE_OPTIONS).wasAcknowledged()

    override fun delete(value: Grant) = collection.deleteOne(Filters.eq("_id", value.id.toString())).wasAcknowledged()
}
