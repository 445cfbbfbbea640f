/*
 * Records one player's time on the network: login time, server switches and logout, serialized
 * with Gson under a random id.
 */
package rip.veax.hydra.session.data

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.UUID

class Session(val uuid: UUID, val identifier: String, val server: String) {

    companion object {
        val DATE_FORMAT = SimpleDateFormat("HH:mm")
    }

    @SerializedName("_id")
    val id = UUID.randomUUID()

    val login = System.currentTimeMillis()

    val sessions = arrayListOf<SwitchSession>()
    var logout = 0L
    var lastServer: String? = null

    /**
     * Counts up from login until hasLoggedOut holds; e.g. login 1000 and logout 4000 give 3000.
     */
    val playTime: Long
        get() = if (!hasLoggedOut()) System.currentTimeMillis() - login else logout - login

    fun hasLoggedOut() = logout != 0L && lastServer != null

    /**
     * Returns null once lastServer is set; otherwise gives the last switch target, or the starting
     * server if there are no switches.
     */
    fun findCurrentServer() : String? {
        if (lastServer != null) {
            return null
        }
        return if (sessions.isEmpty()) {
            server
        } else {
            sessions.last().to
        }
    }

    class SwitchSession(val from: String, val to: String, val time: Long = System.currentTimeMillis())

}
