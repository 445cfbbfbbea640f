package rip.veax.hydra

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class StartTest {

    private val api = TestHydra.api

    @Test
    fun `start loads stored tags, ranks and names and stores a default rank`() {
        assertEquals("&e*", api.tagHandler.findById("STAR")?.prefix)
        assertEquals(100, api.rankHandler.findById("admin")?.priority)
        assertEquals(TestHydra.NOTCH, api.profileHandler.findId("notch"))
        assertEquals("Notch", api.profileHandler.findName(TestHydra.NOTCH))

        assertEquals("Default", api.rankHandler.defaultRank.id)
        assertNotNull(TestHydra.off { api.rankHandler.repository.findById("Default") })
    }
}
