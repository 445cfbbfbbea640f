/*
 * Builds the shared service object: one constructor call opens the databases and creates every
 * handler, and the companion keeps the most recently built instance for global access.
 */
package rip.veax.hydra

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.LongSerializationPolicy

import rip.veax.hydra.database.DatabaseHandler
import rip.veax.hydra.database.mongo.MongoOptions
import rip.veax.hydra.database.mongo.RedisOptions
import rip.veax.hydra.grant.GrantHandler
import rip.veax.hydra.network.NetworkHandler
import rip.veax.hydra.profile.ProfileHandler
import rip.veax.hydra.punishment.PunishmentHandler
import rip.veax.hydra.rank.RankHandler
import rip.veax.hydra.reports.ReportsHandler
import rip.veax.hydra.session.SessionHandler
import rip.veax.hydra.tag.TagHandler

class HydraAPI(mongo: MongoOptions, redis: RedisOptions) {

    /**
     * Gson writes Long values as JSON strings rather than numbers.
     */
    val gson: Gson = GsonBuilder().setLongSerializationPolicy(LongSerializationPolicy.STRING).create()
    /**
     * Records the thread that constructs the API, and isPrimaryThread compares the current thread
     * against it.
     */
    val mainThread: Thread = Thread.currentThread()
    fun isPrimaryThread(): Boolean = Thread.currentThread() == this.mainThread

    companion object {
        lateinit var instance: HydraAPI
    }

    init {
        // Kotlin runs initializers in textual order, so instance is set before any handler below
        // is created; a second construction replaces it.
        instance = this
    }

    /**
     * The order of these lines matters: during construction, a handler can rely only on properties
     * declared above it.
     */
    val databaseHandler = DatabaseHandler(mongo, redis)
    val tagHandler = TagHandler(this)
    val rankHandler = RankHandler(this)
    val grantHandler = GrantHandler(this)
    val networkHandler = NetworkHandler(this)
    val sessionHandler = SessionHandler(this)
    val profileHandler = ProfileHandler(this)
    val punishmentHandler = PunishmentHandler(this)
    val reportsHandler = ReportsHandler(this)


}
