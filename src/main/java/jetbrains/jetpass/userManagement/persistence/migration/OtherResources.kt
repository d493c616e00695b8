package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.query

// Resources listed by the service whose own service reference points elsewhere
internal class OtherResources(private val service: XdService) : () -> XdQuery<XdResource> {
    /**
     * Removes resources whose service field equals this service from its list, leaving entries
     * pointing to another service.
     */
    override fun invoke() = service.resources.exclude(
        XdResource.query(XdResource::service eq service)
    )
}
