/*
 * Stand-in for Mojang's web API, which cannot be reached from here: a small HTTP server on this
 * machine that answers MojangUtil's lookups from the players its caller adds. Compiled with the
 * tests and the example only, never into the library.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.squareup.okhttp.Interceptor
import com.squareup.okhttp.OkHttpClient
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class MojangApi {

    private class Player(val id: UUID, val names: List<Pair<String, Long>>, val skin: Pair<String, String>?) {
        val name: String
            get() = names.last().first
    }

    private val players = CopyOnWriteArrayList<Player>()
    /**
     * Port 0 lets the system pick a free port, which attach reads back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trim('/').split('/')
            val body = answer(path, exchange.requestURI.query == "unsigned=false")
            if (body == null && path[0] == "session") {
                // An unknown uuid gets no content at all.
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
                return@createContext
            }
            val bytes = (body ?: JsonObject().apply { addProperty("errorMessage", "Couldn't find any profile") }).toString().toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /**
     * Names oldest first, each with the time it was taken (0 for the first); skin is its value and
     * signature.
     */
    fun add(id: UUID, names: List<Pair<String, Long>>, skin: Pair<String, String>? = null) {
        players.add(Player(id, names, skin))
    }

    /**
     * Sends the client's requests for Mojang's hosts here instead, keeping their paths.
     */
    fun attach(client: OkHttpClient) {
        val address = server.address
        client.interceptors().add(Interceptor { chain ->
            val request = chain.request()
            val url = request.httpUrl()
            if (url.host() !in HOSTS) {
                chain.proceed(request)
            } else {
                // This server speaks only plain HTTP on a loopback port, unlike Mojang's hosts,
                // which answer over HTTPS, so the scheme is rewritten along with host and port.
                val local = url.newBuilder().scheme("http").host(address.hostString).port(address.port).build()
                chain.proceed(request.newBuilder().url(local).build())
            }
        })
    }

    fun stop() {
        server.stop(0)
    }

    private fun answer(path: List<String>, signed: Boolean): Any? {
        return when {
            path.size == 4 && path.subList(0, 3) == listOf("users", "profiles", "minecraft") ->
                players.find { it.name.equals(path[3], true) }?.let { profile(it, false, false) }
            path.size == 4 && path.subList(0, 3) == listOf("session", "minecraft", "profile") ->
                find(path[3])?.let { profile(it, true, signed) }
            path.size == 4 && path[0] == "user" && path[1] == "profiles" && path[3] == "names" ->
                find(path[2])?.let { history(it) }
            else -> null
        }
    }

    private fun find(id: String): Player? {
        return players.find { it.id.toString().replace("-", "") == id.replace("-", "").lowercase() }
    }

    /**
     * The textures' signature is only sent when the request asked for it with unsigned=false.
     */
    private fun profile(player: Player, withProperties: Boolean, signed: Boolean): JsonObject {
        val json = JsonObject()
        json.addProperty("id", player.id.toString().replace("-", ""))
        json.addProperty("name", player.name)
        val skin = player.skin
        if (withProperties && skin != null) {
            val textures = JsonObject()
            textures.addProperty("name", "textures")
            textures.addProperty("value", skin.first)
            if (signed) {
                textures.addProperty("signature", skin.second)
            }
            json.add("properties", JsonArray().apply { add(textures) })
        }
        return json
    }

    private fun history(player: Player): JsonArray {
        val json = JsonArray()
        player.names.forEachIndexed { index, (name, changedToAt) ->
            val entry = JsonObject()
            entry.addProperty("name", name)
            if (index > 0) {
                entry.addProperty("changedToAt", changedToAt)
            }
            json.add(entry)
        }
        return json
    }

    companion object {
        private val HOSTS = setOf("api.mojang.com", "sessionserver.mojang.com")
    }
}
