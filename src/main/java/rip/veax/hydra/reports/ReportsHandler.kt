/*
 * Keeps the API instance it is built with and declares no members.
 */
package rip.veax.hydra.reports

import rip.veax.hydra.HydraAPI

class ReportsHandler(private val instance: HydraAPI)
