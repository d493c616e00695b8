/*
 * Persistent base entity for external authentication modules that accept username and password
 * credentials. It stores whether passwords are saved, an optional change-password path and an
 * optional link to a key store entry. The change-password address is derived from the module's
 * base url. When the key link changes, the flush hook evicts this module's cached web target. The
 * UI descriptor carries only the module name.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.dnq.ui.json.PasswordAuthModuleJSON
import jetbrains.jetpass.userManagement.persistence.UriConcatenator
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.uri
import kotlinx.dnq.util.hasChanges
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache

/**
 * Web target cache, looked up via [SpringUtils.bean].
 */
private val webTargetCache: WebTargetCache by SpringUtils.bean()

abstract class XdExternalPasswordAuthModule(entity: Entity) : XdExternalAuthModule(entity) {
    // Every subtype shares the entity type name given here.
    companion object : XdUUIDObjectNaturalEntityType<XdExternalPasswordAuthModule>("JPExternalUsernamePasswordAuthSetting")

    override fun getCredentialsType(): Class<out Credentials> =
        UsernamePasswordCredentials::class.java

    var savePassword by xdBooleanProp()
    var changePasswordUri by xdStringProp(true) { uri() }
    // Deleting this module clears the link, while deleting a referenced key fails and names this
    // module in the message.
    var key by xdLink0_1(XdKeyStore, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.FAIL_PER_ENTITY { "auth module \"$name\"" })

    val changePasswordURL: String?
        get() {
            // A local copy lets the null check and the later use see the same value.
            val changePasswordUri = changePasswordUri
            // A null or empty path yields the base url unchanged; otherwise the path is joined
            // onto it and returned in ASCII form.
            return if (changePasswordUri.isNullOrEmpty()) url else UriConcatenator.concat(url, changePasswordUri).toASCIIString()
        }

    override fun beforeFlush() {
        super.beforeFlush()

        // Only a changed key evicts the cached web target, so later calls build a new one with the
        // new key.
        if (hasChanges(XdExternalPasswordAuthModule::key)) {
            webTargetCache.remove(this)
        }
    }

    override fun getAuthModuleDescriptor(authUrl: AuthUrl): PasswordAuthModuleJSON {
        return PasswordAuthModuleJSON().apply {
            name = this@XdExternalPasswordAuthModule.name
        }
    }
}
