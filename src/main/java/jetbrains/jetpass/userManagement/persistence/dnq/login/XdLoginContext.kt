/*
 * Persists where a login attempt came from: client address, user agent, access time and an
 * optional client service id. Instances are created through the companion factories and attached
 * beneath XdAuthResults via its loginContext link.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdLoginContext(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdLoginContext>(entityType = "JPLoginContext", storeContainer = SpringStoreContainer) {
        fun new(
            address: String,
            userAgent: String,
            accessTime: Long,
            clientServiceId: String? = null
        ) = new {
            this.address = address
            this.userAgent = userAgent
            this.accessTime = accessTime
            this.clientServiceId = clientServiceId
        }

        /**
         * Copies each field from the API LoginContext into a new entity by delegating to the
         * overload above.
         */
        fun new(from: LoginContext) = new(
            address = from.getAddress(),
            userAgent = from.getUserAgent(),
            accessTime = from.getAccessTime(),
            clientServiceId = from.getClientServiceId()
        )
    }

    var authResults: XdAuthResults by xdParent(XdAuthResults::loginContext)

    var address by xdRequiredStringProp()
    var userAgent by xdRequiredStringProp()
    var accessTime by xdRequiredLongProp()

    var clientServiceId by xdStringProp()
}
