/*
 * Copies the uuid, name and entity id of an authority holder at construction, so an
 * XdEventOwnerDescriptor can be built from them later. toString gives "name[uuid]".
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventOwnerDescriptor

class EventOwner(private val uuid : String, private val name : String, private val entityId: EntityId) {
    constructor(roleHolder: XdAuthorityHolder) : this(roleHolder.uuid, roleHolder.name, roleHolder.entityId)

    fun createDescriptor(): XdEventOwnerDescriptor {
        return XdEventOwnerDescriptor.new(
            name = name,
            entityId = entityId,
            uuid = uuid
        )
    }

    override fun toString(): String {
        return "$name[$uuid]"
    }
}
