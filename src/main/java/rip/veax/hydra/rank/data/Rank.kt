/*
 * Describes a rank as a mutable record that Gson maps to and from stored documents. Its flags,
 * permissions and evidence rules are sets, and the query methods test them for membership.
 */
package rip.veax.hydra.rank.data

import com.google.gson.annotations.SerializedName
import rip.veax.hydra.punishment.data.Punishment

/**
 * Serialized as "_id", so the id is also the document key that the repository filters on.
 */
class Rank(@SerializedName("_id") var id: String) {
    /**
     * The color is kept as a raw code string. The '&' form is converted only when displayName is
     * read, so color "&c" with id "Admin" gives "§cAdmin".
     */
    var color = "§f"
    var prefix = ""
    var priority = 0
    var inherits = HashSet<String>()
    var metadata = HashSet<Metadata>()
    var permissions = HashSet<String>()
    var evidenceRequired = HashSet<Punishment.Type>()

    // Translates '&' color codes into the section sign form
    val displayName: String
        get() = (color + id).replace("&", "§")

    /**
     * Adds exactly one metadata flag on top of the empty defaults above.
     */
    constructor(id: String, metadata: Metadata) : this(id) {
        this.metadata.add(metadata)
    }

    fun isStaff() = metadata.contains(Metadata.STAFF)
    fun isHidden() = metadata.contains(Metadata.HIDDEN)
    fun isDonator() = metadata.contains(Metadata.DONATOR)
    fun isSubscription() = metadata.contains(Metadata.SUBSCRIPTION)
    fun isDefault() = metadata.contains(Metadata.DEFAULT)
    fun isVPNBypass() = metadata.contains(Metadata.VPN_BYPASS)

    fun hasMetadata(metadata: Metadata): Boolean {
        return this.metadata.contains(metadata)
    }

    fun isEvidenceRequired(type: Punishment.Type): Boolean {
        return evidenceRequired.contains(type)
    }

    enum class Metadata(val displayName: String, val icon: String) {
        DEFAULT("Default", "COMPASS"),
        DONATOR("Donator", "EMERALD"),
        SUBSCRIPTION("Subscription", "EXP_BOTTLE"),
        STAFF("Staff", "BEACON"),
        VPN_BYPASS("VPN Bypass", "PAINTING"),
        HIDDEN("Hidden", "IRON_DOOR");
    }

    /**
     * These hold the same strings as RankHandler's UPDATE_ID and DELETE_ID.
     */
    companion object {
        const val UPDATE_ID = "RANK_UPDATE"
        const val DELETE_ID = "RANK_DELETE"
    }
}
