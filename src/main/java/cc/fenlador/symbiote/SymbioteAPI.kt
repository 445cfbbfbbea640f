/*
 * Serves as the base for a message bus. Subclasses supply publish, and sendPacket simply delegates
 * to it. addListener scans a listener for Parasite-annotated methods and files each one in the
 * shared listeners map, keyed by its lowercased id, where a transport can look up handlers when a
 * message arrives.
 */
package cc.fenlador.symbiote

import cc.fenlador.symbiote.parasite.Parasite
import cc.fenlador.symbiote.parasite.ParasiteData
import cc.fenlador.symbiote.parasite.ParasiteListener

import com.google.gson.JsonObject

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class SymbioteAPI {

    protected val listeners: ConcurrentHashMap<String, CopyOnWriteArrayList<ParasiteData>> = ConcurrentHashMap()

    /**
     * Publish a packet.
     *
     * @param symbiote message to be sent.
     */
    protected abstract fun publish(symbiote: Symbiote): Boolean

    /**
     * Send a packet.
     *
     * @param symbiote message to be sent.
     */
    fun sendPacket(symbiote: Symbiote): Boolean {
        return publish(symbiote)
    }


    /**
     * Register the [Parasite] annotated methods of a listener with this [SymbioteAPI].
     *
     * @param listener to be registered
     */
    fun addListener(listener: ParasiteListener) {
        // Only methods declared on the listener's own class are seen, not inherited ones.
        listener.javaClass.declaredMethods
            .filter { it.isAnnotationPresent(Parasite::class.java) && it.parameterCount > 0 }
            .forEach {
                val parameterType: Class<*> = it.parameterTypes[0]
                // Throwing here stops the scan, but methods already added from this listener stay
                // registered.
                if (!JsonObject::class.java.isAssignableFrom(parameterType)) {
                    throw IllegalStateException("First parameter should be of JsonObject type")
                }

                val annotation: Parasite = it.getDeclaredAnnotation(Parasite::class.java)
                // Lowercasing with the default locale lets ids that differ only in case share one
                // list, while ParasiteData keeps the id as written.
                listeners.putIfAbsent(annotation.id.lowercase(Locale.getDefault()), CopyOnWriteArrayList())
                listeners[annotation.id.lowercase(Locale.getDefault())]!!.add(
                    ParasiteData(
                        listener,
                        it,
                        annotation.id
                    )
                )
            }
    }

}
