package rip.veax.hydra

import cc.fenlador.symbiote.Symbiote
import cc.fenlador.symbiote.parasite.Parasite
import cc.fenlador.symbiote.parasite.ParasiteListener
import com.google.gson.JsonObject
import com.mongodb.MongoClient
import com.mongodb.ServerAddress
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.bson.Document
import rip.veax.hydra.database.mongo.MongoOptions
import rip.veax.hydra.database.mongo.RedisOptions
import rip.veax.hydra.profile.data.Profile
import rip.veax.hydra.rank.data.Rank
import rip.veax.hydra.tag.data.Tag

/**
 * The one HydraAPI of the test JVM, shared by every test class: built on the test thread over the
 * in-memory MongoDB and the Redis on 127.0.0.1:6379, after the documents that the start test
 * expects to be loaded are stored.
 */
object TestHydra {

    /**
     * Random for each JVM, so the stored profile never clashes with another run.
     */
    val NOTCH: UUID = UUID.randomUUID()

    val api: HydraAPI
    /**
     * Its threads are never the one that built the API, so blocking calls are allowed on them.
     */
    private val worker = Executors.newCachedThreadPool()

    init {
        val address = MongoServer(MemoryBackend()).bind()
        // A fresh database name, so every run starts empty.
        val database = "hydra-test-${UUID.randomUUID()}"
        MongoClient(ServerAddress(address)).use {
            val db = it.getDatabase(database)
            // Written before the API is built, because the start loads these.
            db.getCollection("tags").insertOne(Document.parse(Symbiote.gson.toJson(Tag("Star").apply { prefix = "&e*" })))
            db.getCollection("ranks").insertOne(Document.parse(Symbiote.gson.toJson(Rank("Admin").apply { priority = 100 })))
            db.getCollection("profiles").insertOne(Document.parse(Symbiote.gson.toJson(Profile(NOTCH, "Notch"))))
        }

        // Built on whichever thread first touches TestHydra, usually the test thread, which then
        // cannot make blocking calls.
        api = HydraAPI(MongoOptions(address.hostString, address.port, database = database), RedisOptions("127.0.0.1", 6379))

        // Packets sent before the subscription is up are lost, so wait until one comes back.
        val pinged = AtomicBoolean()
        api.databaseHandler.symbiote.addListener(object : ParasiteListener {
            @Parasite(id = "PING")
            fun onPing(data: JsonObject) = pinged.set(true)
        })
        // Resends every 50 ms until one ping comes back, for up to ten seconds.
        await(10) {
            api.databaseHandler.symbiote.sendPacket(Symbiote("PING", JsonObject()))
            Thread.sleep(50)
            pinged.get()
        }
    }

    /**
     * Runs a blocking call on another thread than the one that built the API, and returns its
     * result.
     */
    fun <T> off(block: () -> T): T = worker.submit(block).get(10, TimeUnit.SECONDS)

    /**
     * Polls every 20 ms and throws IllegalStateException once the deadline has passed.
     */
    fun await(seconds: Long = 5, condition: () -> Boolean) {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!condition()) {
            check(System.nanoTime() < deadline) { "not reached within $seconds seconds" }
            Thread.sleep(20)
        }
    }
}
