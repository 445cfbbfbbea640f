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
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val body = answer(exchange.requestURI.path.trim('/').split('/'))
            val bytes = (body?.toString() ?: "Not Found").toByteArray()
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
                val local = url.newBuilder().scheme("http").host(address.hostString).port(address.port).build()
                chain.proceed(request.newBuilder().url(local).build())
            }
        })
    }

    fun stop() {
        server.stop(0)
    }

    private fun answer(path: List<String>): Any? {
        return when {
            path.size == 4 && path.subList(0, 3) == listOf("users", "profiles", "minecraft") ->
                players.find { it.name.equals(path[3], true) }?.let { profile(it, false) }
            path.size == 4 && path.subList(0, 3) == listOf("session", "minecraft", "profile") ->
                find(path[3])?.let { profile(it, true) }
            path.size == 4 && path[0] == "user" && path[1] == "profiles" && path[3] == "names" ->
                find(path[2])?.let { history(it) }
            else -> null
        }
    }

    private fun find(id: String): Player? {
        return players.find { it.id.toString().replace("-", "") == id.replace("-", "").lowercase() }
    }

    private fun profile(player: Player, withProperties: Boolean): JsonObject {
        val json = JsonObject()
        json.addProperty("id", player.id.toString().replace("-", ""))
        json.addProperty("name", player.name)
        val skin = player.skin
        if (withProperties && skin != null) {
            val textures = JsonObject()
            textures.addProperty("name", "textures")
            textures.addProperty("value", skin.first)
            textures.addProperty("signature", skin.second)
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
