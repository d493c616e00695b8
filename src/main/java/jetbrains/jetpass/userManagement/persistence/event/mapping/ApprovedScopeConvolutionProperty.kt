/*
 * Read-only property reference over XdApprovedScope.scopeConvolution, the only entry
 * ApprovedScopeEventMapping maps, with no API accessor; get casts its receiver to XdApprovedScope.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import kotlin.jvm.internal.PropertyReference1

internal object ApprovedScopeConvolutionProperty : PropertyReference1() {
    override fun getOwner() = XdApprovedScope::class

    override val name get() = "scopeConvolution"

    override fun getSignature() = "getScopeConvolution()Ljava/lang/String;"

    override fun get(receiver: Any?) = (receiver as XdApprovedScope).scopeConvolution
}
