/*
 * Tests the grant handler on the shared API: granting and removing, group-scoped grants, the guard
 * against blocking on the building thread, expiry and display names. Each test registers a
 * provider that records callbacks as text in events. Blocking calls run through off, and await
 * waits for callbacks, since they arrive from the messenger. JUnit builds a new instance per test,
 * so events starts empty each time, while the handler, its caches and the provider slot are
 * shared.
 */
package rip.veax.hydra.grant

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import rip.veax.hydra.TestHydra
import rip.veax.hydra.TestHydra.await
import rip.veax.hydra.TestHydra.off
import rip.veax.hydra.grant.data.Grant
import rip.veax.hydra.grant.data.GrantAdapter
import rip.veax.hydra.network.data.Group
import rip.veax.hydra.network.data.Server
import rip.veax.hydra.profile.ProfileHandler.Companion.CONSOLE_UUID
import rip.veax.hydra.rank.data.Rank

class GrantHandlerTest {

    private val api = TestHydra.api
    private val grantHandler = api.grantHandler
    private val defaultRank = api.rankHandler.defaultRank
    private val events = CopyOnWriteArrayList<String>()

    @BeforeEach
    fun setUp() {
        api.networkHandler.server = Server("hub")
        api.networkHandler.groups["hub"] = Group("hub")
        api.networkHandler.groups["hcf"] = Group("hcf")
        grantHandler.setProvider(object : GrantAdapter {
            override fun onGrantChange(target: UUID, grant: Grant) { events.add("change ${grant.rank}") }
            override fun onGrantExpire(target: UUID, grant: Grant) { events.add("expire ${grant.rank}") }
            override fun onGrantRemove(target: UUID, grant: Grant) { events.add("remove ${grant.rank}") }
            override fun onGrantApply(target: UUID, grant: Grant) { events.add("apply ${grant.rank}") }
        })
    }

    /**
     * Puts the rank straight into the cache under its lowercased id, as the update listener would,
     * so no packet round trip is needed.
     */
    private fun rank(id: String, priority: Int, color: String = "&c"): Rank {
        val rank = Rank(id).apply { this.priority = priority; this.color = color }
        api.rankHandler.cache[id.lowercase()] = rank
        return rank
    }

    /**
     * A random player with an empty grant list in active, which the handler and the expiry service
     * treat as loaded.
     */
    private fun loadedPlayer(): UUID = UUID.randomUUID().also { grantHandler.active[it] = ArrayList() }

    @Test
    fun `grant sets the rank through the listener and remove falls back to the default`() {
        val player = loadedPlayer()
        val rank = rank("Vip", 10)

        off { grantHandler.grant(rank, player, CONSOLE_UUID, "bought") }
        await { "change Vip" in events }
        // The provider sees apply first and then change, and nothing else.
        assertEquals(listOf("apply Vip", "change Vip"), events)
        assertEquals("Vip", grantHandler.findGlobalRank(player).id)

        val grant = grantHandler.active[player]!!.single()
        assertTrue(off { grantHandler.remove(grant, CONSOLE_UUID, "refund") })
        await { "remove Vip" in events }
        // With its only grant removed, the player falls back to the default rank.
        assertEquals(defaultRank, grantHandler.findGlobalRank(player))
    }

    @Test
    fun `a scoped grant counts on its group's server and not on another group's`() {
        api.networkHandler.server = Server("hcf")
        val player = loadedPlayer()
        val rank = rank("Builder", 20)

        // The group is given as HCF while the server and the group map use hcf, so scope matching
        // here ignores case.
        off { grantHandler.grant(rank, player, CONSOLE_UUID, "builds", setOf(Group("HCF"))) }
        await { grantHandler.findScopedRank(player).id == "Builder" }

        val grant = grantHandler.active[player]!!.single()
        assertTrue(grant.isValidOnServer(Server("hcf")))
        assertFalse(grant.isValidOnServer(Server("hub")))
    }

    @Test
    fun `grant refuses the thread that built the API`() {
        assertThrows<IllegalStateException> { grantHandler.grant(rank("Vip", 10), UUID.randomUUID(), CONSOLE_UUID, "bought") }
    }

    @Test
    fun `a voided timed grant is dropped, the rank falls back and onGrantExpire fires once`() {
        val player = loadedPlayer()
        val rank = rank("Trial", 30)

        off { grantHandler.grant(rank, player, CONSOLE_UUID, "trial", 1500L) }
        await { "change Trial" in events }
        val grant = grantHandler.active[player]!!.single()

        await { grant.isVoided() }
        grantHandler.expiryService.run()
        // A second pass finds nothing left to expire, because the first removed the grant from the
        // list, so onGrantExpire stays at one.
        grantHandler.expiryService.run()

        assertTrue(grantHandler.active[player]!!.isEmpty())
        assertEquals(defaultRank, grantHandler.findGlobalRank(player))
        assertEquals(1, events.count { it == "expire Trial" })
    }

    @Test
    fun `display names come from cached ranks and from stored grants`() {
        val server = Server("hub")
        val owner = rank("Owner", 90, "&4")
        val plus = rank("Plus", 5).apply { prefix = "&8[&6+&8]"; metadata.add(Rank.Metadata.SUBSCRIPTION) }

        val cached = UUID.randomUUID()
        // Fills the three rank caches by hand; the expected name takes the subscription rank's
        // prefix and the global rank's color.
        grantHandler.global[cached] = owner
        grantHandler.scoped[cached] = defaultRank
        grantHandler.subscription[cached] = plus
        assertEquals("§6+§4Jeb", grantHandler.findDisplayName(cached, "Jeb", server))

        val stored = UUID.randomUUID()
        off {
            grantHandler.grant(owner, stored, CONSOLE_UUID, "owns")
            grantHandler.grant(plus, stored, CONSOLE_UUID, "subscribed")
        }
        // The same call gives the plain name on the building thread and the full one off it, so
        // only the off-thread call reads the stored grants.
        assertEquals("§fAlex", grantHandler.findDisplayName(stored, "Alex", server))
        assertEquals("§6+§4Alex", off { grantHandler.findDisplayName(stored, "Alex", server) })
    }
}
