/*
 * Keeps punishments in the punishments collection of MongoDB, keyed by the string form of their
 * id, which Punishment serializes as _id. Each call queries the collection and blocks. update sets
 * every serialized field and delete removes by id, each returning whether the write was
 * acknowledged, while pull yields an empty map.
 */
package rip.veax.hydra.punishment.repository

import com.mongodb.client.model.Filters

import java.util.UUID

import kotlin.DeprecationLevel

import org.bson.Document

import rip.veax.hydra.HydraAPI
import rip.veax.hydra.database.DatabaseHandler
import rip.veax.hydra.database.mongo.Repository
import rip.veax.hydra.punishment.data.Punishment

class PunishmentRepository(private val instance: HydraAPI) : Repository<UUID, Punishment> {

    private val collection = instance.databaseHandler.mongoDB.getCollection("punishments")

    @Deprecated("empty()", level = DeprecationLevel.HIDDEN)
    override fun pull(): MutableMap<UUID, Punishment> = hashMapOf()

    override fun findById(id: UUID): Punishment? = collection.find(Filters.eq("_id", id.toString())).first()?.let { instance.gson.fromJson(it.toJson(), Punishment::class.java) }

    override fun update(value: Punishment) = collection.updateOne(Filters.eq("_id", value.id.toString()), Document("\$set", Document.parse(instance.gson.toJson(value))), DatabaseHandler.UPDATE_OPTIONS).wasAcknowledged()

    override fun delete(value: Punishment) = collection.deleteOne(Filters.eq("_id", value.id.toString())).wasAcknowledged()
}
