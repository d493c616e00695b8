package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.query

// Default roles listed by the service whose own service reference points elsewhere
internal class OtherDefaultRoles(private val service: XdService) : () -> XdQuery<XdDefaultRole> {
    /**
     * Removes default roles whose service field equals this service from its list, leaving entries
     * pointing elsewhere.
     */
    override fun invoke() = service.defaultRoles.exclude(
        XdDefaultRole.query(XdDefaultRole::service eq service)
    )
}
