/*
 * Describes XdDashboard for the event mapping by calling mapUUIDObject on the builder first, then
 * mapping the json and userDashboards properties, each with a null second argument.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard

internal object DashboardEventMapping : (TypeDescriptorBuilder<XdDashboard, out Dashboard>) -> Unit {

    override fun invoke(builder: TypeDescriptorBuilder<XdDashboard, out Dashboard>) {

        builder.mapUUIDObject()

        builder.map(XdDashboard::json, null)
        builder.map(XdDashboard::userDashboards, null)
    }
}
