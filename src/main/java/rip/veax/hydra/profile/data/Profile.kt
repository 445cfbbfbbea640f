/*
 * Holds one player's stored data, serialized with Gson with the id under "_id", plus lookups that
 * read other handlers through HydraAPI.instance. findTagPrefix prefers customTag over the tag
 * looked up by id, and getPlayTime sums play time over the player's sessions.
 */
package rip.veax.hydra.profile.data

import com.google.gson.annotations.SerializedName
import java.util.UUID
import rip.veax.hydra.HydraAPI

class Profile(@SerializedName("_id") val id: UUID) {

    companion object {
        const val NAME_UPDATE_ID = "NAME_UPDATE"
    }

    var name: String = "null"
    var tag: String? = null
    var chatColor: String = "WHITE"
    var customTag: String? = null
    val ignore = hashSetOf<UUID>()

    var settings = Setting()

    /**
     * Set to the construction time by both constructors, since the name constructor delegates to
     * the id one.
     */
    val created = System.currentTimeMillis()
    val permissions = arrayListOf<String>()
    val identifiers = arrayListOf<String>()

    var reportCooldown: Long = 0L
    var helpopCooldown: Long = 0L
    var chatCooldown: Long = 0L

    var hcfLives = 0
    var kitMapLives = 0

    var hcfDeaths = 0
    var kitMapDeaths = 0

    var hcfKills = 0
    var kitMapKills = 0

    var discordCode: String = "null"
    var discordId: String = "null"

    var discordVerified: Boolean = false
    var nameMCVerified: Boolean = false

    var notes = mutableListOf<String>()

    constructor(id: UUID, name: String) : this(id) {
        this.name = name
    }

    fun findTagPrefix(): String {
        // A custom tag, even an empty one, wins over tag.
        if(customTag !== null) {
            return customTag!!.replace("&", "§")
        }

        val tagId = tag

        if(tagId === null || tagId == "") {
            return ""
        }

        // An unknown tag id or a tag without a prefix gives an empty prefix.
        return HydraAPI.instance.tagHandler.findById(tagId)?.prefix?.replace("&", "§") ?: ""
    }

    fun getPlayTime(): Long {
        // The session query runs on the calling thread, so a call from the primary thread is
        // refused with an IllegalStateException.
        if(HydraAPI.instance.isPrimaryThread()) {
            throw IllegalStateException("Cannot request play time on main thread.")
        }

        var toReturn = 0L

        HydraAPI.instance.sessionHandler.repository.findAllByPlayer(id).forEach {
            toReturn += it.playTime
        }

        return toReturn
    }

    class Setting {
        var viewGlobalChat = true
        var receiveMessages = true
        var receiveMessagingSounds = true
        var staffChatEnabled = false
        var adminChatEnabled = false
        var reportsEnabled = true
    }
}
