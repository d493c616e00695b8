/*
 * Describes XdDashboardPermission for the event mapping: it is invoked as a function with a
 * builder, applies mapUUIDObject, and then maps the principal and reference properties.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission

internal object DashboardPermissionEventMapping : (TypeDescriptorBuilder<XdDashboardPermission, out DashboardPermission>) -> Unit {

    override fun invoke(builder: TypeDescriptorBuilder<XdDashboardPermission, out DashboardPermission>) {

        builder.mapUUIDObject()

        // Both properties get null as the second argument, as in the dashboard and default-role
        // mappings.
        builder.map(XdDashboardPermission::principal, null)
        builder.map(XdDashboardPermission::reference, null)
    }
}
