/*
 * Mapping block for approved scopes that registers just the scopeConvolution property, with no
 * matching ApprovedScope accessor.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope

internal object ApprovedScopeEventMapping : Function1<TypeDescriptorBuilder<XdApprovedScope, out ApprovedScope>, Unit> by {
    it.map(ApprovedScopeConvolutionProperty, null)
}
