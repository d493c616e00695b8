/*
 * Configures the builder for XdHubFeature against ScopedFeature. It uses only the UUID object
 * mapping and adds no property pairs.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.feature.ScopedFeature
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature

internal object HubFeatureEventMapping : (TypeDescriptorBuilder<XdHubFeature, out ScopedFeature>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdHubFeature, out ScopedFeature>) {
        builder.mapUUIDObject()
    }
}
