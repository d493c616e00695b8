/*
 * Stores an external authentication module's URL and its connection and read timeouts, and keeps a
 * shared web-target cache in step with those settings. After the parent setup, init sets the URL
 * only when one is given and sets both timeouts to 5000. The module's cache entry is removed
 * before a flush that changes the URL, either timeout or the disabled flag, and again on deletion.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.urlext
import kotlinx.dnq.simple.min
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp

private val webTargetCache by bean<WebTargetCache>()

abstract class XdExternalAuthModule(entity: Entity) : XdUserCreationAuthModule(entity) {

    // The URL is trimmed and must be unique among these modules.
    override var url: String by xdRequiredStringProp(unique = true, trimmed = true) { urlext() }

    // Negative values are rejected; zero is allowed.
    var connectionTimeout by xdIntProp { min(0L) }

    var readTimeout by xdIntProp { min(0L) }

    private val jetPass: JetPassMainApp by bean()

    companion object : XdUUIDObjectNaturalEntityType<XdExternalAuthModule>(
            entityType = "JPExternalUserAuthSettings") {

    }

    fun init(name: String?, url: String?) {
        super.init(name)
        url?.let { this.url = it }
        connectionTimeout = 5000
        readTimeout = 5000
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // cached web targets depend on these settings, so drop the stale one
        if (listOf(XdExternalAuthModule::url, XdExternalAuthModule::connectionTimeout, XdExternalAuthModule::readTimeout, XdExternalAuthModule::disabled)
                        .any { hasChanges(it) }) {
            webTargetCache.remove(this)
        }
    }

    override fun destructor() {
        // The cache entry is dropped before the parent destructor runs.
        webTargetCache.remove(this)
        super.destructor()
    }

    open fun matchesUrl(url: String?) = this.url.equals(url, true)

    // Even a matching module is skipped while external auth is disabled app-wide.
    override fun isApplicable(credentials: Credentials): Boolean = !jetPass.auth.isExternalAuthDisabled && super.isApplicable(credentials)
}
