/*
 * Keeps a single entity whose "generator" counter supplies event ids. initEntityType reads
 * instance, so the singleton is created when the type is initialised. next increments the counter
 * on that entity within the current transient session and returns the new value.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.dnq.xdSingleton
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

class XdEventIDGenerator(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEventIDGenerator>("IdGenerator", SpringStoreContainer) {
        val instance by xdSingleton { }

        override fun initEntityType() {
            instance
        }

        fun next(): Long {
            return PrimitiveAssociationSemantics.incSequenceValue(
                DnqUtils.getCurrentTransientSession(),
                instance.entity,
                "generator"
            )
        }
    }
}
