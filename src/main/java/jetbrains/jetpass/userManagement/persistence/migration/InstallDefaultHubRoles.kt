/*
 * Migration that first initializes the connected services through the main application bean, then
 * resets the default roles of the root service. Each step is a private function object, and apply
 * runs them in that order.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.resetDefaultRoles
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * Initializes the connected services, then resets the default roles of the root service.
 */
class InstallDefaultHubRoles : MigrationImpl() {
    override fun apply() {
        InitConnectedServices()
        ResetDefaultRoles(DnqUtils.getCurrentTransientSession())
    }
}

private val hubPrincipalManager: HubPrincipalManager by bean<HubPrincipalManager>()
private val jetPass: JetPassMainApp by bean<JetPassMainApp>()

private object InitConnectedServices : () -> Unit by {
    jetPass.initConnectedServices()
}

/**
 * The session argument fits the function type, but the lambda never reads it and works on
 * XdRoots.rootService instead.
 */
private object ResetDefaultRoles : (TransientStoreSession) -> Unit by {
    XdRoots.rootService.resetDefaultRoles()
}
