/*
 * Callbacks a provider receives when a target's grants are applied, changed, removed or expired.
 */
package rip.veax.hydra.grant.data

import java.util.UUID

interface GrantAdapter {
    fun onGrantChange(target: UUID, grant: Grant)
    fun onGrantExpire(target: UUID, grant: Grant)
    fun onGrantRemove(target: UUID, grant: Grant)
    fun onGrantApply(target: UUID, grant: Grant)
}
