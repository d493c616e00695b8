/*
 * Stores a single persisted settings record for Jabber notifications, built from DNQ delegated
 * properties. Host, port, login and password are required only while enabled is true. When enabled
 * changes to true, beforeFlush checks those four values before the flush completes. reset restores
 * defaults, and test hands an address to notificationService.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp

class XdJabberSettings(entity: Entity) : XdSettings(entity, TYPE) {
    /**
     * The companion provides the entity type, and its TYPE value is what the constructor passes to
     * XdSettings.
     */
    companion object : XdSingletonSettingsEntityType<XdJabberSettings>("ApplicationJabberSettings") {
        override val TYPE = "jabber"
    }

    var enabled by xdBooleanProp()

    var host by xdStringProp {
        requireIf { enabled }
    }

    var port by xdIntProp {
        requireIf { enabled }
    }

    var serviceName by xdStringProp()

    var saslEnabled by xdBooleanProp()

    var login by xdStringProp {
        requireIf { enabled }
    }

    var password by xdStringProp {
        requireIf { enabled }
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // These checks run only in a flush where enabled changed and is now true, in the order
        // host, port, login, password, so the first missing value is the one reported.
        if (hasChanges(XdJabberSettings::enabled) && enabled) {
            host ?: throw NullPropertyException(entity as TransientEntity, XdJabberSettings::host.getDBName(XdJabberSettings::class.entityType))
            // a port of 0 counts as not set
            port.takeIf { it != 0 } ?: throw NullPropertyException(entity as TransientEntity, XdJabberSettings::port.getDBName(XdJabberSettings::class.entityType))
            login ?: throw NullPropertyException(entity as TransientEntity, XdJabberSettings::login.getDBName(XdJabberSettings::class.entityType))
            password ?: throw NullPropertyException(entity as TransientEntity, XdJabberSettings::password.getDBName(XdJabberSettings::class.entityType))
        }
    }

    fun test(jabber: String) {
        // Only the given address is passed on; the stored fields are not read here.
        notificationService.testJabber(jabber)
    }

    override fun reset() {
        enabled = false
        host = null
        // Reset gives port 5222 rather than 0, so turning enabled back on does not fail the port
        // check.
        port = 5222
        serviceName = null
        saslEnabled = false
        login = null
        password = null
    }
}
