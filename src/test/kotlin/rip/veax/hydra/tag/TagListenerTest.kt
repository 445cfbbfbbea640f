/*
 * Drives the tag cache through its update and delete packets: the second update with the same id
 * replaces the prefix, and the delete removes the entry. Each step waits, since packets arrive
 * asynchronously.
 */
package rip.veax.hydra.tag

import cc.fenlador.symbiote.Symbiote
import com.google.gson.JsonObject
import org.junit.jupiter.api.Test
import rip.veax.hydra.TestHydra
import rip.veax.hydra.tag.data.Tag

class TagListenerTest {

    private val tagHandler = TestHydra.api.tagHandler
    private val symbiote = TestHydra.api.databaseHandler.symbiote

    @Test
    fun `TAG_UPDATE and TAG_DELETE change the cache`() {
        symbiote.sendPacket(Symbiote(TagHandler.UPDATE_ID, Tag("Heart").apply { prefix = "&c<3" }))
        TestHydra.await { tagHandler.findById("heart")?.prefix == "&c<3" }

        // Same id with a new prefix, so this edits the entry rather than adding one.
        symbiote.sendPacket(Symbiote(TagHandler.UPDATE_ID, Tag("Heart").apply { prefix = "&d<3" }))
        TestHydra.await { tagHandler.findById("heart")?.prefix == "&d<3" }

        symbiote.sendPacket(Symbiote(TagHandler.DELETE_ID, JsonObject().apply { addProperty("_id", "Heart") }))
        TestHydra.await { tagHandler.findById("heart") == null }
    }
}
