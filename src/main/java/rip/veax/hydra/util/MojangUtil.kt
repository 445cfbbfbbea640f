package rip.veax.hydra.util

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.squareup.okhttp.Request
import rip.veax.hydra.HydraAPI
import java.util.UUID

object MojangUtil {
    const val PROFILE_URL = "https://api.mojang.com/users/profiles"
    const val SESSION_URL = "https://sessionserver.mojang.com/session/minecraft/profile"

    /**
     * Get the corresponding uuid for the given [username] from the Mojang API.
     *
     * This should only be called asynchronously.
     *
     * @param username The username of the player.
     * @return The uuid of the player, or `null` if an error occurs.
     */
    @JvmStatic
    fun getUuid(username: String): UUID? {
        // The request blocks on network I/O, so it is refused on the primary thread.
        if (HydraAPI.instance.isPrimaryThread()) throw IllegalStateException("Cannot request uuid on main thread.")
        val data =
            HydraAPI.instance.databaseHandler.okHttpClient.newCall(Request.Builder().url("$PROFILE_URL/minecraft/$username").build()).execute() ?: return null
        // An empty, non-JSON or error body, such as when no player has this name, returns null.
        val json = try {
            HydraAPI.instance.gson.fromJson(data.body().string(), JsonObject::class.java)
        } catch (ex: Exception) {
            return null
        }
        // The API returns the id without dashes; this splits its 32 characters 8-4-4-4-12, so
        // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
        return UUID.fromString("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})".toRegex()
            .replaceFirst(json?.get("id")?.asString ?: return null, "\$1-\$2-\$3-\$4-\$5"))
    }

    /**
     * Get the textures corresponding to the given [uuid] from the Mojang API.
     *
     * This should only be called asynchronously.
     *
     * @param uuid The uuid of the player.
     * @return The textures of the player, or `null` if an error occurs.
     */
    @JvmStatic
    fun getSkin(uuid: UUID): Pair<String, String>? {
        if (HydraAPI.instance.isPrimaryThread()) throw IllegalStateException("Cannot request skin on main thread.")
        val data =
            HydraAPI.instance.databaseHandler.okHttpClient.newCall(Request.Builder().url("$SESSION_URL/$uuid?unsigned=false").build()).execute() ?: return null
        val json = try {
            HydraAPI.instance.gson.fromJson(data.body().string(), JsonObject::class.java)
        } catch (ex: Exception) {
            return null
        }
        if (json == null || !json.has("properties")) return null
        val properties = json["properties"].asJsonArray
        if (properties.size() == 0) return null
        val texture = properties[0].asJsonObject
        // Only the first property is read; the signature is sent because unsigned=false asks for it.
        return Pair(texture["value"].asString, texture["signature"].asString)
    }

    /**
     * Get the corresponding username for the given [uuid] from the Mojang API.
     *
     * This should only be called asynchronously.
     *
     * @param uuid The uuid of the player.
     * @return The username of the player, or `null` if an error occurs.
     */
    @JvmStatic
    fun getUsername(uuid: UUID): String? {
        if (HydraAPI.instance.isPrimaryThread()) throw IllegalStateException("Cannot request username on main thread.")
        val data =
            HydraAPI.instance.databaseHandler.okHttpClient.newCall(Request.Builder().url("$SESSION_URL/$uuid").build()).execute() ?: return null
        val json = try {
            HydraAPI.instance.gson.fromJson(data.body().string(), JsonObject::class.java)
        } catch (ex: Exception) {
            return null
        }
        // An empty body, sent for a uuid with no profile, or one without "name" returns null.
        return json?.get("name")?.asString
    }

    /**
     * Get the corresponding uuid and username for the given [username] from the Mojang API.
     *
     * This should only be called asynchronously.
     *
     * @param username The username of the player.
     * @return The uuid and username of the player, or `null` if an error occurs.
     */
    @JvmStatic
    fun getUsernameAndUuid(username: String): Pair<UUID, String>? {
        if (HydraAPI.instance.isPrimaryThread()) throw IllegalStateException("Cannot request username and uuid on main thread.")
        val data = HydraAPI.instance.databaseHandler.okHttpClient.newCall(
            Request.Builder().
            url("$PROFILE_URL/minecraft/$username").
            build()).execute() ?: return null

        val json = try {
            HydraAPI.instance.gson.fromJson(data.body().string(), JsonObject::class.java)
        } catch (ex: Exception) {
            return null
        }

        // Same 8-4-4-4-12 dash insertion as getUuid; "name" comes back in the API's casing, not
        // necessarily the given one.
        val uuid = UUID.fromString("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})".toRegex()
            .replaceFirst(json?.get("id")?.asString ?: return null, "\$1-\$2-\$3-\$4-\$5"))

        return Pair(uuid, json["name"]?.asString ?: return null)
    }

    /**
     * Get the username history for the given [uuid].
     *
     * This should only be called asynchronously.
     *
     * @param uuid The uuid of the player.
     * @return The username history of the player, or `null` if an error occurs.
     */
    @JvmStatic
    fun getUsernameHistory(uuid: UUID): Map<String, Long>? {
        if (HydraAPI.instance.isPrimaryThread()) throw IllegalStateException("Cannot request username history on main thread.")
        val data = HydraAPI.instance.databaseHandler.okHttpClient.newCall(Request.Builder()
            .url("${PROFILE_URL.replace("users", "user")}/${uuid.toString().replace("-", "")}/names")
            .build()).execute() ?: return null
        val json = try {
            HydraAPI.instance.gson.fromJson(data.body().string(), JsonArray::class.java)
        } catch (ex: Exception) {
            return null
        }
        // Each entry maps a name to the epoch millis it was taken; the first name has no
        // "changedToAt" field and gets 0. A name reused later keeps only its last time.
        return json.map { it.asJsonObject }.associate { it["name"].asString to (it["changedToAt"]?.asLong ?: 0L) }
            .toMutableMap()
    }
}
