package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import kotlinx.dnq.util.isDefined

/**
 * A root service stored before it had a host service becomes its own host, as a new one is.
 */
class SetHostService : MigrationImpl() {
    override fun apply() {
        val rootService = XdRoots.rootService
        // Only an undefined host is set, so an existing host service is never replaced and a rerun
        // changes nothing.
        if (!rootService.isDefined(XdRootService::hostService)) {
            rootService.hostService = rootService
        }
    }
}
