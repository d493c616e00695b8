/*
 * Stores migration names as JetPassMigration entities in the SpringStoreContainer store. The name
 * is required and unique, and new(name) creates an entity holding it.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdDatabaseMigration(entity: Entity) : XdEntity(entity) {

    var name by xdRequiredStringProp(unique = true)

    companion object : XdNaturalEntityType<XdDatabaseMigration>("JetPassMigration", SpringStoreContainer) {
        fun new(name: String): XdDatabaseMigration = new { this.name = name }
    }
}
