/*
 * Tests profile storage and lookups by id, by address and by shared address, the rename packet,
 * and permission merging with the default rank. Stored profiles use random ids, so they do not
 * meet data from other tests.
 */
package rip.veax.hydra.profile

import cc.fenlador.symbiote.Symbiote
import com.google.gson.JsonObject
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import rip.veax.hydra.TestHydra
import rip.veax.hydra.TestHydra.await
import rip.veax.hydra.TestHydra.off
import rip.veax.hydra.profile.data.Profile

class ProfileHandlerTest {

    private val api = TestHydra.api
    private val profileHandler = api.profileHandler

    @Test
    fun `profiles are stored and found by id, by address and as alts`() {
        val alice = Profile(UUID.randomUUID(), "Alice").apply { identifiers.addAll(listOf("address-a", "address-shared")) }
        val alt = Profile(UUID.randomUUID(), "AliceAlt").apply { identifiers.add("address-shared") }
        val repository = profileHandler.repository
        off { repository.update(alice) && repository.update(alt) }

        assertEquals("Alice", off { repository.findById(alice.id) }?.name)
        assertEquals(alice.id, off { repository.findByAddress("address-a") }?.id)
        // The two profiles share one address, and the result holds only the other profile, not the
        // one asked about.
        assertEquals(setOf(alt.id), off { repository.findAlts(alice) }.map { it.id }.toSet())
    }

    @Test
    fun `NAME_UPDATE renames in the name index`() {
        val id = UUID.randomUUID()
        profileHandler.updateId(id, "Steve")

        api.databaseHandler.symbiote.sendPacket(Symbiote(Profile.NAME_UPDATE_ID, JsonObject().apply {
            addProperty("_id", id.toString())
            addProperty("name", "Alex")
        }))

        // Looked up in upper case, so the name index ignores case.
        await { profileHandler.findId("ALEX") == id }
        assertEquals("Alex", profileHandler.findName(id))
    }

    @Test
    fun `a negated permission overrides the default rank's`() {
        // Added to the shared default rank, so these permissions stay for later tests too.
        api.rankHandler.defaultRank.permissions.addAll(listOf("fly", "kit"))

        val permissions = profileHandler.calculatePermissions(arrayListOf("-Fly", "home"), true)

        // The negated entry turns fly off although the default rank grants it, and entries come
        // out lowercased without the minus.
        assertEquals(mapOf("fly" to false, "kit" to true, "home" to true), permissions.toMap())
    }
}
