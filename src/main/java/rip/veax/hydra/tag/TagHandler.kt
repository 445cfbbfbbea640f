/*
 * Keeps every stored tag in an in-memory map, filled from the repository at construction, and
 * registers a listener for tag update and delete messages.
 */
package rip.veax.hydra.tag

import rip.veax.hydra.HydraAPI
import rip.veax.hydra.tag.data.Tag
import rip.veax.hydra.tag.listener.TagListener
import rip.veax.hydra.tag.repository.TagRepository

class TagHandler(private val instance: HydraAPI) {

    val cache = hashMapOf<String, Tag>()
    val repository = TagRepository(instance)

    init {
        cache.putAll(repository.pull())
        instance.databaseHandler.symbiote.addListener(TagListener(instance))
    }

    /**
     * Lowercases the id before the lookup.
     */
    fun findById(id: String) = cache[id.toLowerCase()]

    companion object {

        const val UPDATE_ID = "TAG_UPDATE"
        const val DELETE_ID = "TAG_DELETE"

    }
}
