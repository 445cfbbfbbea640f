/*
 * Wraps a group id; NetworkHandler keys these by lowercased id.
 */
package rip.veax.hydra.network.data

class Group(val id: String)
