/*
 * Describes a named tag with prefix, display text and sort priority.
 */
package rip.veax.hydra.tag.data

import com.google.gson.annotations.SerializedName

class Tag(@SerializedName("_id") val id: String) {

    var prefix = ""
    var display = ""
    var priority = 0

    /**
     * Replaces each & with §.
     */
    val displayName: String
        get() = display.replace("&", "§")

    fun isReadyForProduction() = this.prefix != "" && this.display != ""

}
