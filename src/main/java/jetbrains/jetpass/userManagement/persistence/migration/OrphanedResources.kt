package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains

// Resources that are missing from the resource list of the service they refer to
internal object OrphanedResources : () -> Iterable<XdResource> {
    /**
     * Lazy filter: each resource's membership check runs only while the result is iterated.
     */
    override fun invoke() = XdResource
        .all()
        .asSequence()
        .filter { it !in it.service.resources }
        .asIterable()
}
