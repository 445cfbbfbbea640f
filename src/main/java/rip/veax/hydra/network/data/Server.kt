/*
 * Wraps a server id, as set locally or read from sessions.
 */
package rip.veax.hydra.network.data

class Server(val id: String)
