package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.util.UUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Gives every resource without a uuid a random one, and its old id as key.
 */
class MoveResourceIdToKeyAndSetUUID : MigrationImpl() {
    override fun apply() {
        // Each processed resource gets a uuid and leaves ResourcesWithoutUuid, so no resource is
        // handled twice.
        doUnit("Moved id to key of %d resource(s) in %dms", ResourcesWithoutUuid(), AssignUuidAndKey())
    }
}

/**
 * Selects only resources whose uuid is still null, so resources that already have one are left
 * alone.
 */
internal class ResourcesWithoutUuid : () -> XdQuery<XdResource> by { XdResource.query(XdResource::uuid eq null) }

/**
 * For example, a resource with id "r1" gets key "r1" and a fresh random uuid. A resource without
 * an id gets a key equal to its new uuid.
 */
internal class AssignUuidAndKey : (XdResource) -> Unit by { resource ->
    val uuid = UUID.randomUUID().toString()
    /**
     * The uuid is set first so that key can fall back to it when the old id is absent.
     */
    resource.uuid = uuid
    // the old "id" property is read straight from the entity
    resource.key = PrimitiveAssociationSemantics.get(resource.entity, "id", String::class.java, null) ?: resource.uuid
}
