package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Selects only resources whose uuid is still null, so resources that already have one are left
 * alone.
 */
internal class ResourcesWithoutUuid : () -> XdQuery<XdResource> by { XdResource.query(XdResource::uuid eq null) }
