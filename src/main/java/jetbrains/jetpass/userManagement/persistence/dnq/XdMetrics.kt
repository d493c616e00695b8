/*
 * Singleton metrics entity; each time the entity type is initialised, the single instance's
 * serverStartTime is set to the current time in epoch milliseconds.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdRequiredLongProp
import org.joda.time.DateTime

class XdMetrics(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdMetrics>("Metrics") {
        val instance: XdMetrics by xdSingleton {
            initUUID()
        }

        override fun initEntityType() {
            instance.serverStartTime = DateTime.now().millis
        }
    }

    var serverStartTime: Long by xdRequiredLongProp()
}
