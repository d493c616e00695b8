package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

object AssignJPServiceKeyQuery : () -> XdQuery<XdService> by {
    /**
     * Only services still lacking a key are selected; existing keys stay.
     */
    XdService.query(XdService::key eq null)
}
