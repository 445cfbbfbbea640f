/*
 * The host plugin's part, and no more: `mvn -B -q test-compile exec:java` with Redis on
 * 127.0.0.1:6379. MongoDB is the in-memory stand-in and Mojang's API the one in stubs/.
 */
package example

import cc.fenlador.symbiote.Symbiote
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.database.mongo.MongoOptions
import rip.veax.hydra.database.mongo.RedisOptions
import rip.veax.hydra.grant.data.Grant
import rip.veax.hydra.grant.data.GrantAdapter
import rip.veax.hydra.network.data.Group
import rip.veax.hydra.network.data.Server
import rip.veax.hydra.profile.ProfileHandler
import rip.veax.hydra.rank.RankHandler
import rip.veax.hydra.rank.data.Rank
import rip.veax.hydra.util.MojangUtil
import stubs.MojangApi

fun main() {
    // An in-memory MongoDB server bound to a free local port; its address feeds MongoOptions
    // below.
    val mongo = MongoServer(MemoryBackend())
    val address = mongo.bind()
    val mojang = MojangApi()
    val player = UUID.randomUUID()
    // Registers the player with the stub under one name, held since time zero.
    mojang.add(player, listOf("Steve" to 0L))

    val hydra = HydraAPI(MongoOptions(address.hostString, address.port, database = "example"), RedisOptions("127.0.0.1", 6379))
    // Routes the API's HTTP client to the stub, so the MojangUtil lookup at the end answers from
    // it.
    mojang.attach(hydra.databaseHandler.okHttpClient)
    val server = Server("hub")
    // With a local server set, each expiry run sets the ranks again on it instead of looking up
    // the player's session.
    hydra.networkHandler.server = server
    hydra.networkHandler.groups["hub"] = Group("hub")

    val scheduler = Executors.newSingleThreadScheduledExecutor()
    // Runs one expiry pass a second, the first after one second.
    scheduler.scheduleAtFixedRate(hydra.grantHandler.expiryService, 1, 1, TimeUnit.SECONDS)

    // Released by the provider's change and expire callbacks, so the worker thread can wait for
    // each event.
    val changed = CountDownLatch(1)
    val expired = CountDownLatch(1)
    hydra.grantHandler.setProvider(object : GrantAdapter {
        override fun onGrantApply(target: UUID, grant: Grant) = println("applied ${grant.rank} to $target")
        override fun onGrantChange(target: UUID, grant: Grant) = println("rank of $target is now ${grant.rank}").also { changed.countDown() }
        override fun onGrantExpire(target: UUID, grant: Grant) = println("${grant.rank} of $target expired").also { expired.countDown() }
        override fun onGrantRemove(target: UUID, grant: Grant) = println("removed ${grant.rank} from $target")
    })
    // An entry in active marks the player as loaded, and the expiry service walks only these
    // entries.
    hydra.grantHandler.active[player] = ArrayList()

    // Blocking calls are refused on the thread that built HydraAPI.
    thread {
        val rank = Rank("VIP").apply { color = "&a"; priority = 10 }
        hydra.rankHandler.repository.update(rank)
        // The subscription may not be up yet, so resend until the rank arrives.
        repeat(50) {
            // findById answers from the cache that the update listener fills, so a hit means the
            // packet came back.
            if (hydra.rankHandler.findById("vip") == null) {
                hydra.databaseHandler.symbiote.sendPacket(Symbiote(RankHandler.UPDATE_ID, rank))
                Thread.sleep(100)
            }
        }

        // Grants the rank as the console with a 3000L duration, which the expiry service drops
        // once the grant has voided.
        hydra.grantHandler.grant(rank, player, ProfileHandler.CONSOLE_UUID, "example", 3000L)
        changed.await(10, TimeUnit.SECONDS)
        // Read once the change has been reported, or after the ten-second wait runs out.
        println("display name: ${hydra.grantHandler.findDisplayName(player, "Steve", server)}")
        expired.await(10, TimeUnit.SECONDS)
        // Runs on the worker thread, which the blocking lookup needs.
        println("uuid of Steve: ${MojangUtil.getUuid("Steve")}")
    }.join()

    // Stops the expiry runs, then the Hydra connections, the HTTP stub and the MongoDB server.
    scheduler.shutdown()
    hydra.databaseHandler.dispose()
    mojang.stop()
    mongo.shutdown()
}
