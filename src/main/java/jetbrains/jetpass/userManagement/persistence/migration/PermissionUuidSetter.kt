package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.util.UUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import org.apache.commons.lang.StringUtils

internal object PermissionUuidSetter : (XdPermission) -> Unit {
    override fun invoke(it: XdPermission) {
        // A random UUID string is never blank, so trimToNull returns it unchanged.
        it.uuid = StringUtils.trimToNull(UUID.randomUUID().toString())
        // The old id becomes the key, falling back to the fresh uuid
        it.key = PrimitiveAssociationSemantics.get(it.entity, "id", String::class.java, null) as String? ?: it.uuid
    }
}
