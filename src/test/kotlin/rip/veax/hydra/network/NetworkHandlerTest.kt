/*
 * Checks that without a local server a grant still takes effect, on the server of the player's
 * open session, and that findServer reads that server from the newest session. The local server is
 * restored to hub in finally because the API is shared with the other test classes.
 */
package rip.veax.hydra.network

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import rip.veax.hydra.TestHydra
import rip.veax.hydra.TestHydra.await
import rip.veax.hydra.TestHydra.off
import rip.veax.hydra.network.data.Server
import rip.veax.hydra.profile.ProfileHandler.Companion.CONSOLE_UUID
import rip.veax.hydra.rank.data.Rank
import rip.veax.hydra.session.data.Session

class NetworkHandlerTest {

    private val api = TestHydra.api

    @Test
    fun `with no local server a grant applies on the server of the player's open session`() {
        api.networkHandler.server = null
        try {
            val player = UUID.randomUUID()
            api.grantHandler.active[player] = ArrayList()
            // A new session on hcf, stored off the building thread because the write blocks.
            off { api.sessionHandler.repository.update(Session(player, "identifier", "hcf")) }
            val rank = Rank("Helper").apply { priority = 40 }
            api.rankHandler.cache["helper"] = rank

            off { api.grantHandler.grant(rank, player, CONSOLE_UUID, "helps") }
            await { api.grantHandler.findGlobalRank(player) == rank }

            assertEquals("hcf", off { api.networkHandler.findServer(player) }?.id)
            assertNull(off { api.networkHandler.findServer(UUID.randomUUID()) })
        } finally {
            api.networkHandler.server = Server("hub")
        }
    }
}
