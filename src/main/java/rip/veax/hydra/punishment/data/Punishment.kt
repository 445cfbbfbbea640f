/*
 * Holds one mute or ghost mute: who gave it to whom, why, where, for how long and who pardoned it,
 * with the id serialized as _id. created is set from the clock when built, and remaining is
 * counted from it: created 1000, duration 500 and now 1200 leave 300.
 */
package rip.veax.hydra.punishment.data

import com.google.gson.annotations.SerializedName
import java.util.UUID

class Punishment(
    @SerializedName("_id")
    val id: UUID,
    val type: Type,
    val victim: UUID,
    val sender: UUID
) {
    var reason: String = ""
    var server: String = ""
    var silent: Boolean = false

    var duration: Long = 0L
    var identifiers: ArrayList<String> = arrayListOf()
    val created: Long = System.currentTimeMillis()

    var pardoner: UUID? = null
    var pardoned: Long? = null
    var pardonReason: String? = null
    var pardonedSilent: Boolean = false

    /**
     * Zero once pardoned, Long.MAX_VALUE while permanent, else the milliseconds left, which go
     * negative once it has run out.
     */
    val remaining: Long
        get() = when {
            pardoned != null -> 0L
            duration == 0L -> Long.MAX_VALUE
            else -> (created + duration) - System.currentTimeMillis()
        }

    enum class Type {
        MUTE,
        GHOST_MUTE
    }
}
