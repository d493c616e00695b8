package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.util.UUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import org.apache.commons.lang.StringUtils
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Gives every permission without a uuid a random one, and its old id as key.
 */
class MakePermissionsToBeUUIDObjects : MigrationImpl() {
    override fun apply() {
        // Each processed permission gets a non-null uuid and so drops out of
        // PermissionsWithoutUuid.
        doUnit("Assigned uuid to %d permission(s) in %dms", PermissionsWithoutUuid, PermissionUuidSetter)
    }
}

internal object PermissionsWithoutUuid : () -> XdQuery<XdPermission> {
    override fun invoke(): XdQuery<XdPermission> {
        // Selects permissions whose uuid is still null, the ones needing one assigned.
        return XdPermission.query(XdPermission::uuid eq null)
    }
}

/**
 * The uuid must be set before the key, so the key fallback reads the fresh uuid and never null.
 * For example, id "p1" gives key "p1", and no id gives key equal to the uuid.
 */
internal object PermissionUuidSetter : (XdPermission) -> Unit {
    override fun invoke(permission: XdPermission) {
        // A random UUID string is never blank, so trimToNull returns it unchanged.
        permission.uuid = StringUtils.trimToNull(UUID.randomUUID().toString())
        // The old id becomes the key, falling back to the fresh uuid
        permission.key = PrimitiveAssociationSemantics.get(permission.entity, "id", String::class.java, null) ?: permission.uuid
    }
}
