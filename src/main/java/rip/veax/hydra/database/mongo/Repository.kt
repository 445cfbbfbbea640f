/*
 * Store contract keyed by K: pull loads everything, and findById may return null.
 */
package rip.veax.hydra.database.mongo

interface Repository<K, V> {
    fun pull(): Map<K, V>
    fun update(value: V): Boolean
    fun delete(value: V): Boolean
    fun findById(id: K): V?
}
