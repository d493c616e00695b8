/*
 * Singleton settings entity naming the request header that carries a client certificate; reset
 * puts the header name back to its default value when settings are restored.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.xdRequiredStringProp

class XdClientCertAuthSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdSingletonSettingsEntityType<XdClientCertAuthSettings>("ClientCertAuthSettings") {
        override val TYPE = "auth"
        val CLIENT_CERT_HEADER_DEFAULT: String = "SSL_CLIENT_CERT"
    }

    var certificateHeader by xdRequiredStringProp(trimmed = true)

    override fun reset() {
        certificateHeader = CLIENT_CERT_HEADER_DEFAULT
    }
}
