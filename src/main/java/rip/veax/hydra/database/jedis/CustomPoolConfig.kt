/*
 * Pool settings that test idle connections and evict those idle for over a minute, with a check
 * every 30 seconds.
 */
package rip.veax.hydra.database.jedis

import org.apache.commons.pool2.impl.GenericObjectPoolConfig

class CustomPoolConfig : GenericObjectPoolConfig<Any>() {
    init {
        this.testWhileIdle = true
        this.numTestsPerEvictionRun = -1
        this.minEvictableIdleTimeMillis = 60000L
        this.timeBetweenEvictionRunsMillis = 30000L
    }
}
