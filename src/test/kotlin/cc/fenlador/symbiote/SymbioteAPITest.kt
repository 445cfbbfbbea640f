/*
 * Exercises the Symbiote messenger of the shared test API over the Redis channel: delivery to an
 * annotated listener, survival of a malformed raw message, and refusal of a listener with the
 * wrong parameter type. Delivery is asynchronous, so each test polls with TestHydra.await.
 * Listeners are added to the shared messenger and never removed, so each test uses a fresh one and
 * checks only its own received list.
 */
package cc.fenlador.symbiote

import cc.fenlador.symbiote.parasite.Parasite
import cc.fenlador.symbiote.parasite.ParasiteListener
import cc.fenlador.symbiote.type.RedisSymbioteAPI
import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import rip.veax.hydra.TestHydra

class SymbioteAPITest {

    private val symbiote = TestHydra.api.databaseHandler.symbiote

    class EchoListener : ParasiteListener {
        val received = CopyOnWriteArrayList<JsonObject>()

        @Parasite(id = "Echo")
        fun onEcho(data: JsonObject) {
            received.add(data)
        }
    }

    class WrongListener : ParasiteListener {
        @Parasite(id = "Wrong")
        fun onWrong(data: String) {
        }
    }

    @Test
    fun `a parasite receives a packet sent under its id in any case`() {
        val listener = EchoListener()
        symbiote.addListener(listener)

        // Sent as ECHO to a listener on Echo, so delivery shows that ids match whatever their
        // case.
        assertTrue(symbiote.sendPacket(Symbiote("ECHO", JsonObject().apply { addProperty("text", "hello") })))

        TestHydra.await { listener.received.isNotEmpty() }
        assertEquals("hello", listener.received.single()["text"].asString)
    }

    @Test
    fun `a message without an id or data is dropped and the next one still arrives`() {
        val listener = EchoListener()
        symbiote.addListener(listener)

        val channel = (symbiote as RedisSymbioteAPI).channel
        // Publishes an empty JSON object straight to the channel, bypassing sendPacket, so the
        // message has neither id nor data.
        TestHydra.api.databaseHandler.redisPool.resource.use { it.publish(channel, "{}") }
        symbiote.sendPacket(Symbiote("Echo", JsonObject()))

        TestHydra.await { listener.received.isNotEmpty() }
    }

    @Test
    fun `addListener refuses a parasite whose first parameter is not a JsonObject`() {
        assertThrows<IllegalStateException> { symbiote.addListener(WrongListener()) }
    }
}
