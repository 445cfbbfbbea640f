/*
 * Holds the session repository, built from the shared API instance.
 */
package rip.veax.hydra.session

import rip.veax.hydra.HydraAPI
import rip.veax.hydra.session.repository.SessionRepository

class SessionHandler(private val api: HydraAPI) {

    val repository = SessionRepository(api)

}
