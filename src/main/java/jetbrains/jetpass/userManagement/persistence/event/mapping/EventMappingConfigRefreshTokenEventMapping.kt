/*
 * Registers the XdRefreshToken event mapping on a supplied builder; unlike every other mapping
 * here, it makes no mapUUIDObject call.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken

internal object EventMappingConfigRefreshTokenEventMapping : (TypeDescriptorBuilder<XdRefreshToken, RefreshToken>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdRefreshToken, RefreshToken>) {
        // Both properties are passed with null in place of an API getter.
        builder.map(XdRefreshToken::scopeConvolution, null)
        builder.map(XdRefreshToken::token, null)
    }
}
