package rip.veax.hydra.network

import java.util.UUID
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.network.data.Group
import rip.veax.hydra.network.data.Server

class NetworkHandler(private val instance: HydraAPI) {

    /**
     * The game server this instance runs on, set by the host; null where the host is a proxy or
     * another service.
     */
    var server: Server? = null

    /**
     * Keyed by lowercased id and filled by the host.
     */
    val groups = HashMap<String, Group>()

    /**
     * Lowercases the id, so "HCF" finds "hcf" only if the host stored the key lowercased.
     */
    fun findGroupById(id: String) = groups[id.lowercase()]

    /**
     * The server of the player's newest session, or null when he has none or has logged out. This
     * queries the repository, so it blocks.
     */
    fun findServer(uuid: UUID): Server? {
        // A new Server is built from the session's id, so it is never the instance held in server.
        return instance.sessionHandler.repository.findMostRecentByPlayer(uuid)?.findCurrentServer()?.let { Server(it) }
    }
}
