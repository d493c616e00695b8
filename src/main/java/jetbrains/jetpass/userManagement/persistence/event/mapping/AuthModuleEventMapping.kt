/*
 * Mapping block that applies the shared mapAuthModule extension to a builder for any XdAuthModule
 * subtype.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

internal object AuthModuleEventMapping : Function1<TypeDescriptorBuilder<out XdAuthModule, out AuthModule>, Unit> by {
    it.mapAuthModule()
}
