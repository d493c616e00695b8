package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal object PermissionsWithoutUuid : () -> XdQuery<XdPermission> {
    override fun invoke(): XdQuery<XdPermission> {
        // Selects permissions whose uuid is still null, the ones needing one assigned.
        return XdPermission.query(XdPermission::uuid eq null)
    }
}
