/*
 * Configures a type descriptor builder for XdGlobalProject against the Project API type. It
 * registers the UUID object mapping first, then two property-to-getter pairs.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject

internal object GlobalProjectEventMapping : (TypeDescriptorBuilder<XdGlobalProject, out Project>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdGlobalProject, out Project>) {
        builder.mapUUIDObject()
        // Each map call pairs a stored XdGlobalProject property with the Project getter that reads
        // the same value.
        builder.map(GlobalProjectCreatedProperty, GlobalProjectCreationTimeGetter)
        builder.map(GlobalProjectIconProperty, GlobalProjectIconGetter)
    }
}
