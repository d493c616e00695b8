package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

object AssignJPServiceKeySetKey : (XdService) -> Unit by {
    /**
     * The default hub service gets its fixed key; every other service uses its uuid.
     */
    it.key = if (it.uuid == JetPassMainApp.HUB_DEFAULT_SERVICE_ID) JetPassMainApp.HUB_DEFAULT_SERVICE_KEY else it.uuid
}
