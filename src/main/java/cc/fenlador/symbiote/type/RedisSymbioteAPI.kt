/*
 * Carries Symbiote messages over a single Redis pub/sub channel. Construction starts a background
 * subscription, and publish sends the JSON envelope as text. The subscriber parses incoming text
 * back into a Symbiote and invokes every handler registered under its lowercased id, passing the
 * data object.
 */
package cc.fenlador.symbiote.type

import cc.fenlador.symbiote.Symbiote
import cc.fenlador.symbiote.SymbioteAPI

import com.google.gson.JsonElement

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ForkJoinPool

import redis.clients.jedis.JedisPool
import redis.clients.jedis.JedisPubSub

class RedisSymbioteAPI(
    private val pool: JedisPool,
    val channel: String,
    var password: String? = null
) : SymbioteAPI() {

    private val subscriber: SymbioteSubscriber

    init {
        subscriber = SymbioteSubscriber(this)
        // subscribe blocks, so it runs off the calling thread
        ForkJoinPool.commonPool().execute {
            // The pooled connection stays held for as long as the subscription lasts, and it
            // authenticates first when a password is set.
            pool.resource.use {
                if (this.password != null) {
                    it.auth(this.password)
                }

                it.subscribe(subscriber, channel)
            }
        }
    }

    override fun publish(symbiote: Symbiote): Boolean {
        val payload = symbiote.toJson()
        try {
            pool.resource.use {
                if (password != null) {
                    it.auth(password)
                }

                it.publish(channel, payload.toString())
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Any failure in getting a connection, authenticating or publishing is logged and
            // reported as false rather than thrown.
            return false
        }
        return true
    }

    class SymbioteSubscriber(private val api: RedisSymbioteAPI) : JedisPubSub() {
        override fun onMessage(channel: String, message: String) {
            if (channel != api.channel) {
                return
            }

            val symbiote: Symbiote
            try {
                // Malformed JSON or missing keys are logged and the message is dropped.
                symbiote = Symbiote(Symbiote.gson.fromJson(message, JsonElement::class.java).asJsonObject)
            } catch (ex: RuntimeException) {
                ex.printStackTrace()
                return
            }

            // An unknown id falls back to an empty list, so nothing is invoked, and one handler
            // throwing does not stop the rest.
            for (parasiteData in api.listeners.getOrDefault(symbiote.id.lowercase(Locale.getDefault()), CopyOnWriteArrayList())) {
                try {
                    parasiteData.method.invoke(parasiteData.instance, symbiote.data)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

}
