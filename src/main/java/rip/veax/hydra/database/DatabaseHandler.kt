/*
 * Opens a MongoDB client and a Jedis pool from the given options, then derives the database
 * handle, a RedisSymbioteAPI over that pool and an HTTP client; dispose closes the Mongo client
 * and the Redis pool.
 */
package rip.veax.hydra.database

import cc.fenlador.symbiote.SymbioteAPI
import cc.fenlador.symbiote.type.RedisSymbioteAPI

import com.mongodb.MongoClient
import com.mongodb.MongoCredential
import com.mongodb.ServerAddress
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.UpdateOptions
import com.squareup.okhttp.OkHttpClient

import redis.clients.jedis.JedisPool

import rip.veax.hydra.database.jedis.CustomPoolConfig
import rip.veax.hydra.database.mongo.MongoOptions
import rip.veax.hydra.database.mongo.RedisOptions

class DatabaseHandler(
    val mongo: MongoOptions,
    val redis: RedisOptions
) {

    val mongoDB: MongoDatabase
    val mongoPool: MongoClient
    val redisPool: JedisPool
    val symbiote: SymbioteAPI
    val okHttpClient: OkHttpClient
    init {
        // Credentials are used only when username, password and auth database are all set, so the
        // !! operators cannot throw after this check.
        this.mongoPool = if (mongo.isAuthenticationRequired()) {
            val address = ServerAddress(mongo.host, mongo.port)
            val credentials = MongoCredential.createCredential(mongo.username!!, mongo.authDatabase!!, mongo.password!!.toCharArray())
            MongoClient(address, arrayListOf(credentials))
        } else {
            MongoClient(ServerAddress(mongo.host, mongo.port))
        }

        this.redisPool = if (!redis.isAuthenticationRequired()){
            // The 30000 is the Jedis connection and socket timeout in milliseconds.
            JedisPool(CustomPoolConfig(), redis.host, redis.port, 30000)
        } else {
            JedisPool(CustomPoolConfig(), redis.host, redis.port, 30000, redis.password)
        }

        if (redis.isAuthenticationRequired()){
            // Borrows one pooled connection, sends AUTH and returns the connection through use.
            this.redisPool.resource.use { it.auth(redis.password!!) }
        }

        this.mongoDB = this.mongoPool.getDatabase(mongo.database)
        // The Mongo database name is reused as the Symbiote argument, and the Redis password
        // passed here may be null.
        this.symbiote =  RedisSymbioteAPI(redisPool, mongo.database, redis.password)

        this.okHttpClient = OkHttpClient()
    }

    fun dispose(){
        mongoPool.close()
        redisPool.close()
    }

    companion object {
        /**
         * Shared upsert options: an update inserts the document when no existing document matches.
         */
        val UPDATE_OPTIONS: UpdateOptions =  UpdateOptions().upsert(true)
    }
}
