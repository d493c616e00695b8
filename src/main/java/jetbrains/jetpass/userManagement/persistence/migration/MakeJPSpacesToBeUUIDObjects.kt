/*
 * Fills the uuid of each JPSpace entity that lacks one with that entity's own id, working on raw
 * entities through the store's query engine: SpaceUuidQuery selects the spaces, CopyIdToUuid
 * writes each one, and RefactoringUtil.doUnit runs the pass.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import org.apache.commons.lang.StringUtils
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.jetpass.dnq.SpringStoreContainer

/**
 * Copies the id of every JPSpace without a uuid into its uuid.
 */
class MakeJPSpacesToBeUUIDObjects : MigrationImpl() {
    override fun apply() {
        // A null query result becomes an empty list, which leaves nothing to copy.
        RefactoringUtil.doUnit({ SpaceUuidQuery() ?: emptyList<Entity>() }, CopyIdToUuid, "Copied id to uuid of %d space(s) in %d ms")
    }
}

internal object SpaceUuidQuery : () -> TreeKeepingEntityIterable? {
    override fun invoke(): TreeKeepingEntityIterable? {
        return SpringStoreContainer.store.queryEngine.query(null, "JPSpace", PropertyEqual("uuid", null))
    }
}

internal object CopyIdToUuid : (Entity) -> Unit {
    override fun invoke(space: Entity) {
        // trimToNull stores an id of "  ab " as "ab", while a blank or missing id leaves uuid
        // null.
        PrimitiveAssociationSemantics.set(
            space,
            "uuid",
            StringUtils.trimToNull(PrimitiveAssociationSemantics.get(space, "id", String::class.java, null)),
            String::class.java
        )
    }
}
