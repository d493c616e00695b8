package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import org.apache.commons.lang.StringUtils

internal object CopyIdToUuid : (Entity) -> Unit {
    /**
     * Copies the space's id into uuid after trimming; a blank or missing id becomes null, so uuid
     * stays unset.
     */
    override fun invoke(space: Entity) {
        PrimitiveAssociationSemantics.set(
            space,
            "uuid",
            StringUtils.trimToNull(PrimitiveAssociationSemantics.get(space, "id", String::class.java, null) as String?),
            String::class.java
        )
    }
}
