/*
 * Loads and stores Session objects in the Mongo sessions collection, converting each document to
 * and from JSON through the API's Gson. Ids and player UUIDs are matched as strings, so each query
 * compares against their toString forms.
 */
package rip.veax.hydra.session.repository

import com.mongodb.client.model.Filters

import java.util.UUID

import kotlin.DeprecationLevel

import org.bson.Document

import rip.veax.hydra.HydraAPI
import rip.veax.hydra.database.DatabaseHandler
import rip.veax.hydra.database.mongo.Repository
import rip.veax.hydra.session.data.Session

class SessionRepository(private val instance: HydraAPI) : Repository<UUID, Session>  {

    private val collection = instance.databaseHandler.mongoDB.getCollection("sessions")

    /**
     * Returns an empty map, so sessions are never bulk-loaded into memory.
     */
    @Deprecated("empty()", level = DeprecationLevel.HIDDEN)
    override fun pull(): MutableMap<UUID, Session> = hashMapOf()

    override fun findById(id: UUID): Session? = collection.find(Filters.eq("_id", id.toString())).first()?.let { instance.gson.fromJson(it.toJson(), Session::class.java) }

    fun findAllByPlayer(uuid: UUID) = collection.find(Filters.eq("uuid", uuid.toString())).map { instance.gson.fromJson(it.toJson(), Session::class.java) }.toMutableList()

    /**
     * Sorts by login descending and keeps one document, giving the latest session or null.
     */
    fun findMostRecentByPlayer(player: UUID) = collection.find(Filters.eq("uuid", player.toString())).sort(Filters.eq("login", -1)).limit(1).first()?.let { instance.gson.fromJson(it.toJson(), Session::class.java) }

    /**
     * Writes all serialized fields through $set on the document matching the id, using the
     * handler's shared update options.
     */
    override fun update(value: Session) = collection.updateOne(Filters.eq("_id", value.id.toString()), Document("\$set", Document.parse(instance.gson.toJson(value))), DatabaseHandler.UPDATE_OPTIONS).wasAcknowledged()

    override fun delete(value: Session) = collection.deleteOne(Filters.eq("_id", value.id.toString())).wasAcknowledged()
}
