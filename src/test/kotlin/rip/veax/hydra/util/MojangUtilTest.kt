/*
 * Tests the five MojangUtil lookups against a local HTTP stub that the API's client is routed to.
 * One stub serves the whole class and stops after all tests, and each test registers its own
 * random id. Name lookups are given in other cases than registered, and an unknown player or id
 * gives null.
 */
package rip.veax.hydra.util

import java.util.UUID
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import rip.veax.hydra.TestHydra
import rip.veax.hydra.TestHydra.off
import stubs.MojangApi

class MojangUtilTest {

    companion object {
        private val mojang = MojangApi().also { it.attach(TestHydra.api.databaseHandler.okHttpClient) }

        @JvmStatic
        @AfterAll
        fun stop() = mojang.stop()
    }

    @Test
    fun `the five lookups answer from Mojang's API`() {
        val id = UUID.randomUUID()
        // Two names with change times, the later one current, plus a skin value and signature.
        mojang.add(id, listOf("Steve" to 0L, "Alex" to 1_600_000_000_000L), "skin-value" to "skin-signature")

        assertEquals(id, off { MojangUtil.getUuid("ALEX") })
        assertEquals("Alex", off { MojangUtil.getUsername(id) })
        assertEquals(id to "Alex", off { MojangUtil.getUsernameAndUuid("alex") })
        assertEquals("skin-value" to "skin-signature", off { MojangUtil.getSkin(id) })
        assertEquals(mapOf("Steve" to 0L, "Alex" to 1_600_000_000_000L), off { MojangUtil.getUsernameHistory(id) })
        // On the building thread the same lookup throws.
        assertThrows<IllegalStateException> { MojangUtil.getUuid("Alex") }
    }

    @Test
    fun `a player Mojang doesn't know gives null`() {
        val id = UUID.randomUUID()

        assertNull(off { MojangUtil.getUuid("Nobody") })
        assertNull(off { MojangUtil.getUsernameAndUuid("Nobody") })
        assertNull(off { MojangUtil.getUsername(id) })
        assertNull(off { MojangUtil.getSkin(id) })
    }
}
