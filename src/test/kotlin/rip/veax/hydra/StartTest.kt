/*
 * Checks what building the shared API loads from MongoDB, and that a password in RedisOptions
 * reaches every connection the Redis pool opens. The first test relies on the tag, rank and
 * profile that TestHydra stores before the build. The second starts its own redis-server process
 * and needs that binary on the path.
 */
package rip.veax.hydra

import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import redis.clients.jedis.Jedis
import rip.veax.hydra.database.DatabaseHandler
import rip.veax.hydra.database.mongo.MongoOptions
import rip.veax.hydra.database.mongo.RedisOptions

class StartTest {

    private val api = TestHydra.api

    @Test
    fun `start loads stored tags, ranks and names and stores a default rank`() {
        // The ids and the name are stored in other letter cases, so these lookups pass only if
        // they ignore case.
        assertEquals("&e*", api.tagHandler.findById("STAR")?.prefix)
        assertEquals(100, api.rankHandler.findById("admin")?.priority)
        assertEquals(TestHydra.NOTCH, api.profileHandler.findId("notch"))
        assertEquals("Notch", api.profileHandler.findName(TestHydra.NOTCH))

        assertEquals("Default", api.rankHandler.defaultRank.id)
        // Repository reads block, so this one runs off the building thread.
        assertNotNull(TestHydra.off { api.rankHandler.repository.findById("Default") })
    }

    @Test
    fun `the Redis password opens every pooled connection, whatever the Mongo credentials`() {
        // A second Redis, which asks for a password, beside the one that the other tests share.
        val port = ServerSocket(0).use { it.localPort }
        val redis = ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", "$port", "--requirepass", "secret",
            "--save", "", "--appendonly", "no").redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            TestHydra.await { runCatching { Jedis("127.0.0.1", port).use { it.auth("secret") } }.isSuccess }
            val handler = DatabaseHandler(MongoOptions("127.0.0.1", 27017, "hydra", "secret", "hydra", "admin"),
                RedisOptions("127.0.0.1", port, "secret"))

            // Two at once, so that one is opened beside the connection the start authenticated.
            handler.redisPool.resource.use { first ->
                handler.redisPool.resource.use { second ->
                    assertEquals("PONG", first.ping())
                    assertEquals("PONG", second.ping())
                }
            }
            handler.dispose()
        } finally {
            redis.destroy()
        }
    }
}
