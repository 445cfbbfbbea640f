/*
 * Receives name-update messages through the Parasite listener and passes the message's UUID and
 * new name to the profile handler's updateId.
 */
package rip.veax.hydra.profile.listener

import cc.fenlador.symbiote.parasite.Parasite
import cc.fenlador.symbiote.parasite.ParasiteListener
import com.google.gson.JsonObject
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.profile.data.Profile
import java.util.UUID

class ProfileListener(private val instance: HydraAPI) : ParasiteListener {

    @Parasite(id = Profile.NAME_UPDATE_ID)
    fun onNameUpdate(data: JsonObject) {
        // fromString throws on a malformed _id, so updateId is never reached for such a message.
        val uuid = UUID.fromString(data["_id"].asString)
        instance.profileHandler.updateId(
            uuid,
            data["name"].asString
        )
    }
}
