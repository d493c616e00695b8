package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * Lists the permission under the given service; its own service field stays unchanged here.
 */
internal class AddPermissionToService(private val service: XdService) : (XdPermission) -> Unit {
    override fun invoke(prodigalSon: XdPermission) {
        service.permissions.add(prodigalSon)
    }
}
