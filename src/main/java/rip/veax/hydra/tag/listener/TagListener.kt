package rip.veax.hydra.tag.listener

import cc.fenlador.symbiote.parasite.Parasite
import cc.fenlador.symbiote.parasite.ParasiteListener

import com.google.gson.JsonObject

import rip.veax.hydra.HydraAPI
import rip.veax.hydra.tag.TagHandler
import rip.veax.hydra.tag.data.Tag

class TagListener(private val instance: HydraAPI) : ParasiteListener {

    @Parasite(id = TagHandler.DELETE_ID)
    fun onDelete(data: JsonObject) {
        // The cache is keyed by lowercased id, as onUpdate writes it.
        instance.tagHandler.cache.remove(data.get("_id").asString.toLowerCase())
    }

    @Parasite(id = TagHandler.UPDATE_ID)
    fun onUpdate(data: JsonObject) {
        // Will either create or edit, no need to worry.
        if (instance.tagHandler.findById(data.get("_id").asString) == null) {
            instance.tagHandler.cache[data.get("_id").asString.toLowerCase()] = instance.gson.fromJson(data, Tag::class.java)
        } else {
            instance.tagHandler.cache.replace(data.get("_id").asString.toLowerCase(), instance.gson.fromJson(data, Tag::class.java))
        }
    }

}
