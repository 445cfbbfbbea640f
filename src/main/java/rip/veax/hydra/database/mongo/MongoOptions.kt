/*
 * MongoDB connection settings; authentication applies only when username, password and auth
 * database are all non-null.
 */
package rip.veax.hydra.database.mongo

class MongoOptions(
    val host: String,
    val port: Int,
    val username: String? = null,
    val password: String? = null,
    val database: String,
    val authDatabase: String? = null
) {
    fun isAuthenticationRequired() = (this.username != null && this.password != null && this.authDatabase != null)
}
