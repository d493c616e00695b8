package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * Lists the resource under the given service; its own service field stays unchanged here.
 */
internal class AddResourceToService(private val service: XdService) : (XdResource) -> Unit {
    override fun invoke(prodigalSon: XdResource) {
        service.resources.add(prodigalSon)
    }
}
