/*
 * Merges the legacy global space, a JPSpace whose id property is "0", into the first
 * JPGlobalSpace. The legacy name, trimmed, is copied over and the legacy entity is removed. The
 * migration returns without changes when either entity is missing or when both are the same
 * entity.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.PropertyEqual
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.session
import mu.KLogging
import org.apache.commons.lang.StringUtils

class MoveGlobalSpaceToSingleton : MigrationImpl() {
    companion object : KLogging()

    override fun apply() {
        val queryEngine = SpringStoreContainer.store.queryEngine
        val oldGlobalSpace =
            queryEngine.query(null, "JPSpace", PropertyEqual("id", "0"))
                .getFirstOrNull()
        if (oldGlobalSpace == null) {
            logger.info { "No global spaces found - refactoring skipped!" }
            return
        }

        val newGlobalSpace = queryEngine.queryGetAll("JPGlobalSpace").getFirstOrNull()
        if (newGlobalSpace == null) {
            logger.info { "There is no new global space" }
            return
        }

        /**
         * Without this guard, the name would be written and then the very same entity removed,
         * deleting the new global space.
         */
        if (oldGlobalSpace == newGlobalSpace) {
            logger.info { "Found myself global space! - skipped" }
            return
        }

        /**
         * trimToNull trims the name and maps a blank result to null, so "  Main " becomes "Main"
         * and "   " becomes null.
         */
        PrimitiveAssociationSemantics.set(newGlobalSpace, "name", StringUtils.trimToNull(PrimitiveAssociationSemantics.get(oldGlobalSpace, "name", String::class.java, null)), String::class.java)
        EntityOperations.remove(oldGlobalSpace)
    }

    /**
     * Returns the first entity of a query result. For an EntityIterableBase it reads the first
     * entity of the source and wraps it with the store's session. For any other iterable it falls
     * back to plain firstOrNull.
     */
    private fun Iterable<Entity>.getFirstOrNull(): Entity? {
        val store = SpringStoreContainer.store
        val engine = store.queryEngine
        return when (val iterable = engine.toEntityIterable(this)) {
            is EntityIterableBase -> {
                iterable.source.first?.let {
                    store.session.newEntity(it)
                }
            }
            else -> iterable.firstOrNull()
        }
    }
}
