/*
 * Exposes an entity's id as text through PersistentEntityId's toString.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.PersistentEntityId

import kotlinx.dnq.XdEntity

val XdEntity.persistentID: String
    get() = PersistentEntityId(this.entityId).toString()
