/*
 * Keeps a two-way UUID/name index and reads profiles from an in-memory cache. Construction loads
 * the name and _id of every stored profile document into both maps, registers a ProfileListener,
 * then adds the console entry. Names are keyed in lowercase, so name lookups ignore case;
 * findByName goes from name to UUID, then reads cache.
 */
package rip.veax.hydra.profile

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import rip.veax.hydra.HydraAPI
import rip.veax.hydra.profile.data.Profile
import rip.veax.hydra.profile.listener.ProfileListener
import rip.veax.hydra.profile.repository.ProfileRepository

class ProfileHandler(private val instance: HydraAPI) {

    companion object {
        val CONSOLE_UUID: UUID = UUID.fromString("f78a4d8d-d51b-4b39-98a3-230f2de0c670")
        const val PERMISSION_UPDATE_PACKET = "PERMISSION_UPDATE"
    }

    /**
     * Filled elsewhere; findById and findByName only read it, so a name known to the index may
     * still return null from them.
     */
    val cache: HashMap<UUID, Profile> = hashMapOf()
    val repository: ProfileRepository = ProfileRepository(instance)

    private val uuidToName: ConcurrentHashMap<UUID, String> = ConcurrentHashMap()
    private val nameToUuid: ConcurrentHashMap<String, UUID> = ConcurrentHashMap()

    init {
        repository.collection.find().iterator().forEachRemaining {
            val name = it.getString("name")
            val uuid = UUID.fromString(it.getString("_id"))

            uuidToName[uuid] = name
            nameToUuid[name.lowercase(Locale.getDefault())] = uuid
        }

        instance.databaseHandler.symbiote.addListener(ProfileListener(instance))

        // Added after the load, so it wins over any stored record with the same UUID or the name
        // console.
        uuidToName[CONSOLE_UUID] = "CONSOLE"
        nameToUuid["console"] = CONSOLE_UUID
    }

    fun findById(id: UUID): Profile? {
        return cache[id]
    }

    fun findByName(name: String): Profile? {
        if(!nameToUuid.containsKey(name.lowercase(Locale.getDefault()))) {
            return null
        }

        return cache[nameToUuid[name.lowercase(Locale.getDefault())]!!]
    }

    fun updateId(id: UUID, name: String) {
        uuidToName[id] = name
        nameToUuid[name.lowercase(Locale.getDefault())] = id
    }

    fun findId(name: String): UUID? {
        return nameToUuid[name.lowercase(Locale.getDefault())]
    }

    fun findName(id: UUID): String {
        // An unknown UUID gives the text "null", not a null reference.
        return uuidToName[id] ?: "null"
    }

    fun calculatePermissions(permissions: ArrayList<String>, defaultPermissions: Boolean): ConcurrentHashMap<String, Boolean> {
        val toReturn = ConcurrentHashMap<String, Boolean>()

        // A leading "-" marks a negated permission
        val toEntry: (String) -> Pair<String, Boolean> = {
            val value = !it.startsWith("-")
            (if(value) it else it.substring(1)).lowercase(Locale.getDefault()) to value
        }

        if(defaultPermissions)
            toReturn.putAll(instance.rankHandler.defaultRank.permissions.associate(toEntry))

        // Given permissions go in after the defaults and overwrite equal keys: a default "fly"
        // plus a given "-FLY" ends as fly to false.
        toReturn.putAll(permissions.associate(toEntry))

        return toReturn
    }

    fun isCached(uuid: UUID): Boolean {
        // Checks the name index, not cache.
        return uuidToName.containsKey(uuid)
    }
}
