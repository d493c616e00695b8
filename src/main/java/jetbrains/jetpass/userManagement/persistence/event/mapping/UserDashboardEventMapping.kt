/*
 * Builder lambda for user dashboard event descriptors: UUID identity first, then the persistent
 * reference paired with the API dashboard getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.dashboard.UserDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDashboard

val userDashboardEventMapping: TypeDescriptorBuilder<XdUserDashboard, out UserDashboard>.() -> Unit = {
    mapUUIDObject()
    map(XdUserDashboard::reference, UserDashboard::getDashboard)
}
