/*
 * Wraps an id and a JSON payload into one message, building the payload from any object through
 * Gson and reading or writing an envelope keyed by "_id" and "data".
 */
package cc.fenlador.symbiote

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

class Symbiote(
    val id: String,
    val data: JsonObject
) {

    constructor(id: String, instance: Any) : this(id, gson.toJsonTree(instance).asJsonObject)

    /**
     * Throws if either key is absent or of the wrong type.
     */
    constructor(jsonObject: JsonObject) : this(
        jsonObject["_id"].asString,
        jsonObject["data"].asJsonObject
    )

    fun toJson(): JsonObject {
        val toReturn = JsonObject()
        toReturn.addProperty("_id", id)
        toReturn.add("data", data)
        return toReturn
    }

    companion object {

        val gson: Gson = GsonBuilder()
            .create()

    }

}
