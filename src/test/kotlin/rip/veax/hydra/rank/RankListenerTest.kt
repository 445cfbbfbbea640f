/*
 * Sends an update packet and then a delete packet for one rank and waits for the cache to follow
 * each. Lookups use other letter cases than the ones sent, since the listener keys by lowercased
 * id.
 */
package rip.veax.hydra.rank

import cc.fenlador.symbiote.Symbiote
import com.google.gson.JsonObject
import org.junit.jupiter.api.Test
import rip.veax.hydra.TestHydra
import rip.veax.hydra.rank.data.Rank

class RankListenerTest {

    private val rankHandler = TestHydra.api.rankHandler
    private val symbiote = TestHydra.api.databaseHandler.symbiote

    @Test
    fun `RANK_UPDATE and RANK_DELETE change the cache`() {
        symbiote.sendPacket(Symbiote(RankHandler.UPDATE_ID, Rank("Mod").apply { priority = 50 }))
        TestHydra.await { rankHandler.findById("MOD")?.priority == 50 }

        symbiote.sendPacket(Symbiote(RankHandler.DELETE_ID, JsonObject().apply { addProperty("_id", "Mod") }))
        TestHydra.await { rankHandler.findById("mod") == null }
    }
}
