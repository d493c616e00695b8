package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.util.UUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

internal class AssignUuidAndKey : (XdResource) -> Unit by { resource ->
    val uuid = UUID.randomUUID().toString()
    /**
     * The uuid is set first so that key can fall back to it when the old id is absent.
     */
    resource.uuid = uuid
    // the old "id" property is read straight from the entity
    resource.key = PrimitiveAssociationSemantics.get(resource.entity, "id", String::class.java, null) as String? ?: resource.uuid
}
