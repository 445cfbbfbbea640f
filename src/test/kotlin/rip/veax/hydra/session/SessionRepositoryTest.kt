/*
 * Checks that the newest session of a player is found first and that play time adds the lengths of
 * ended sessions: 3000 plus 5000 gives 8000 once the newer one has logged out.
 */
package rip.veax.hydra.session

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import rip.veax.hydra.TestHydra
import rip.veax.hydra.TestHydra.off
import rip.veax.hydra.profile.data.Profile
import rip.veax.hydra.session.data.Session

class SessionRepositoryTest {

    private val repository = TestHydra.api.sessionHandler.repository

    @Test
    fun `the newest session comes first and play time counts after logout`() {
        val player = UUID.randomUUID()
        val older = Session(player, "identifier", "hub").apply { logout = login + 3000; lastServer = "hub" }
        // Makes the two sessions differ in time, so which one is newer is unambiguous.
        Thread.sleep(5)
        val newer = Session(player, "identifier", "hcf")
        off { repository.update(older) && repository.update(newer) }

        assertEquals(newer.id, off { repository.findMostRecentByPlayer(player) }?.id)

        newer.logout = newer.login + 5000
        newer.lastServer = "hcf"
        off { repository.update(newer) }
        assertEquals(8000L, off { Profile(player).getPlayTime() })
    }
}
