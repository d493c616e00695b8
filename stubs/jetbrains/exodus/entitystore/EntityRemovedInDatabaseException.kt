// Stand-in for the jetbrains.exodus entity store (in memory): only the members this project calls.
package jetbrains.exodus.entitystore

/**
 * Thrown when an entity is looked up or written that does not exist (or no longer exists).
 */
open class EntityRemovedInDatabaseException(message: String) : RuntimeException(message) {
    constructor(id: EntityId) : this("Entity $id was removed or never existed")
    constructor(entityType: String?, id: EntityId) : this("Entity $entityType[$id] was removed or never existed")
}
