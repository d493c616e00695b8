/*
 * Abstract persistent type for an external OAuth2 sign-in module, stored as entity type
 * "JPExternalOAuth2Setting" with a UUID key. Client id and secret are required only while the
 * module is enabled, and beforeFlush checks them again when the module is switched on. Credentials
 * apply only when they are servlet request credentials that point at this entity. A login button
 * descriptor is built only once both client values are set, with subclasses supplying the icon and
 * redirect URIs.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON
import jetbrains.jetpass.auth.module.dnq.ui.json.ButtonAuthModuleJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType

import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

abstract class XdExternalOAuth2Module(entity: Entity) : XdExternalAuthModule(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdExternalOAuth2Module>("JPExternalOAuth2Setting")

    /**
     * Stored under the column name "cliendId"; requireIf makes it mandatory only while disabled is
     * false.
     */
    var clientId by xdStringProp(dbName = "cliendId") {
        requireIf { !disabled }
    }

    var clientSecret by xdStringProp(dbName = "cliendSecret") {
        requireIf { !disabled }
    }

    var usesOldReturnUri by xdBooleanProp()

    override fun getCredentialsType(): Class<out Credentials> {
        return ServletRequestCredentials::class.java
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // an enabled module must have both client credentials set
        if (hasChanges(XdExternalOAuth2Module::disabled) && !disabled) {
            if (clientId == null) {
                throw NullPropertyException(entity as TransientEntity,
                        XdExternalOAuth2Module::clientId.getDBName(XdExternalOAuth2Module::class.entityType))
            }
            if (clientSecret == null) {
                throw NullPropertyException(entity as TransientEntity,
                        XdExternalOAuth2Module::clientSecret.getDBName(XdExternalOAuth2Module::class.entityType))
            }
        }
    }

    override fun isApplicable(credentials: Credentials): Boolean {
        if (super.isApplicable(credentials)) {
            val oAuth2Credentials = credentials as? ServletRequestCredentials
            // The safe cast gives null for other credential types, so the comparison fails and
            // false is returned.
            if (oAuth2Credentials?.authSettingModule == entity) {
                return true
            }
        }
        return false
    }

    abstract fun getRedirectUri(authUrl: AuthUrl): String;

    abstract fun getIconUri(authUrl: AuthUrl): String;

    override fun matchesUrl(url: String?): Boolean {
        // A null url never matches; otherwise "HUB" and "hub" count as equal.
        return url != null && this.url.equals(url, ignoreCase = true)
    }

    override fun getAuthModuleDescriptor(authUrl: AuthUrl): AuthModuleJSON? {
        // Without both client values no button descriptor is offered, so the caller gets null.
        if (clientId != null && clientSecret != null) {
            val json = ButtonAuthModuleJSON()
            json.name = name
            json.url = authUrl.getFederatedStartURL(uuid)
            json.icon = getIconUri(authUrl)
            return json
        }
        return null
    }

    override fun deserialize(jsonUserDetails: String?): UserDetails? {
        throw UnsupportedOperationException("Deserialization for OAuth user details is not supported")
    }

    override fun serialize(userDetails: UserDetails): String? {
        throw UnsupportedOperationException("Serialization for OAuth user details is not supported")
    }
}
