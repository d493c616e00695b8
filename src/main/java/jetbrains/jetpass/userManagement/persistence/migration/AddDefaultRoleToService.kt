package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * Lists the default role under the given service; its own service field stays unchanged here.
 */
internal class AddDefaultRoleToService(private val service: XdService) : (XdDefaultRole) -> Unit {
    override fun invoke(prodigalSon: XdDefaultRole) {
        service.defaultRoles.add(prodigalSon)
    }
}
