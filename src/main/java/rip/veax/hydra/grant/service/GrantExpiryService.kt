package rip.veax.hydra.grant.service

import rip.veax.hydra.HydraAPI

/**
 * Scheduled by the host, every second say. Each run drops the timed grants of the loaded players
 * that have voided, sets their ranks again and tells the provider of each expiry.
 */
class GrantExpiryService(private val instance: HydraAPI) : Runnable {

    override fun run() {
        val grantHandler = instance.grantHandler

        grantHandler.active.forEach { (player, grants) ->
            val expired = grants.filter { !it.isPermanent() && !it.isRemoved() && it.isVoided() }
            // Players with nothing expired are skipped, so their ranks are not set again each run.
            if (expired.isEmpty()) return@forEach

            // Removed before the ranks are set, so the voided grants no longer count, and a later
            // run finds none, so each expiry is reported once.
            grants.removeAll(expired)

            // Prefers the local server; otherwise looks up the server the player is on.
            val server = instance.networkHandler.server ?: instance.networkHandler.findServer(player)
            if (server != null) {
                grantHandler.setGlobal(player, server, grants)
                grantHandler.setScoped(player, server, grants)
            }
            // The subscription is set even when no server is known.
            grantHandler.setSubscription(player, grants)

            expired.forEach { grant -> grantHandler.findProvider().ifPresent { it.onGrantExpire(player, grant) } }
        }
    }
}
