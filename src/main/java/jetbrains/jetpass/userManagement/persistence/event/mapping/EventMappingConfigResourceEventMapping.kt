/*
 * Registers the XdResource-to-Resource event mapping on a supplied builder, made up of only the
 * UUID-object mapping with no further properties.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

internal object EventMappingConfigResourceEventMapping : (TypeDescriptorBuilder<XdResource, Resource>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdResource, Resource>) {
        builder.mapUUIDObject()
    }
}
