package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

/**
 * History entry of a UUID object: a former id together with the merge action applied to it.
 */
class XdHistoryUUID(entity: Entity) : XdUUIDObject(entity) {

    var parent: XdUUIDObject by xdParent(XdUUIDObject::history)

    var action by xdLink1(XdMergeAction)

    companion object : XdUUIDObjectNaturalEntityType<XdHistoryUUID>("HistoryUUID") {
        fun new(id: String, action: XdMergeAction): XdHistoryUUID {
            return new {
                initUUID(id)
                this.action = action
            }
        }
    }

    /**
     * The copy gets the same uuid and action, but its parent link is not set, so the caller must
     * attach it to an owner.
     */
    fun copy(): XdHistoryUUID = new(uuid, action)

    override fun toString(): String = "$action $uuid"
}
