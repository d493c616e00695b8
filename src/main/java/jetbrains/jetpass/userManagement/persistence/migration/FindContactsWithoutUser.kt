package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Finds contact records without user connection.
 */
private object FindContactsWithoutUser : () -> XdQuery<XdContact> by {
    /**
     * Contacts that already have a user are skipped, so repeated runs see only leftovers.
     */
    XdContact.query(XdContact::user eq null)
}
