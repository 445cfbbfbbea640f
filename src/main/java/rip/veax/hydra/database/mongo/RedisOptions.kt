/*
 * Redis connection settings; a non-null password turns on authentication.
 */
package rip.veax.hydra.database.mongo

class RedisOptions(
    val host: String,
    val port: Int,
    val password: String? = null
) {
    fun isAuthenticationRequired() = (this.password != null)
}
