package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.query

// Permissions listed by the service whose own service reference points elsewhere
internal class OtherPermissions(private val service: XdService) : () -> XdQuery<XdPermission> {
    /**
     * Removes permissions whose service field equals this service from its list, leaving entries
     * pointing to another service.
     */
    override fun invoke() = service.permissions.exclude(
        XdPermission.query(XdPermission::service eq service)
    )
}
