package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Gives every service without a key one: the fixed key for the default hub service, else its uuid.
 */
class AssignJPServiceKey : MigrationImpl() {
    /**
     * The format takes the count, then the elapsed milliseconds.
     */
    override fun apply() {
        doUnit("Assigned key to %d service(s) in %dms", AssignJPServiceKeyQuery, AssignJPServiceKeySetKey)
    }
}

/**
 * Once a service has been given a key, it no longer matches.
 */
object AssignJPServiceKeyQuery : () -> XdQuery<XdService> by {
    /**
     * Only services still lacking a key are selected; existing keys stay.
     */
    XdService.query(XdService::key eq null)
}

/**
 * For example, a service with uuid "u1" gets the key "u1".
 */
object AssignJPServiceKeySetKey : (XdService) -> Unit by {
    /**
     * The default hub service gets its fixed key; every other service uses its uuid.
     */
    it.key = if (it.uuid == JetPassMainApp.HUB_DEFAULT_SERVICE_ID) JetPassMainApp.HUB_DEFAULT_SERVICE_KEY else it.uuid
}
