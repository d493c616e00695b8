/*
 * Stores one authentication attempt as a DNQ entity of type "JPAuthAttempt", held as a child of an
 * XdAuthResults through its attempts link. Each attempt records the auth module used, optional
 * persisted details or a similar user, and the external details as a JSON string. The companion's
 * factory gives the entity its UUID and sets these links.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

class XdAuthAttempt(entity: Entity) : XdUUIDObject(entity) {

    /**
     * The parent link is required, so an attempt is kept only while attached to an XdAuthResults.
     */
    var result: XdAuthResults by xdParent(XdAuthResults::attempts)

    /**
     * CASCADE means deleting the referenced module also deletes this attempt; the same holds for
     * the two optional links below.
     */
    var authSettings by xdLink1(XdAuthModule, onTargetDelete = OnDeletePolicy.CASCADE )

    var persistedUserDetails by xdLink0_1(XdBaseUserDetails, onTargetDelete = OnDeletePolicy.CASCADE )

    var similarUser by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE )

    var externalUserDetailsJson by xdStringProp()

    // user of the persisted details if there is one, otherwise the similar user
    val resolvedUser: XdUser?
        get() = persistedUserDetails?.user ?: similarUser

    companion object : XdUUIDObjectNaturalEntityType<XdAuthAttempt>("JPAuthAttempt") {
        /**
         * Leaves result unset, so the caller must attach the new attempt to an XdAuthResults.
         */
        fun new(
            authModule: XdAuthModule,
            externalUserDetailsJson: String?,
            persistedUserDetails: XdBaseUserDetails?,
            similarUser: XdUser?
        ) = XdAuthAttempt.new {
            initUUID()
            this.persistedUserDetails = persistedUserDetails
            this.externalUserDetailsJson = externalUserDetailsJson
            this.authSettings = authModule
            this.similarUser = similarUser
        }
    }
}
