package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined

/**
 * Filters in memory over all resources, keeping only those whose project is not defined.
 */
internal val SetGlobalProjectForResourcesWithoutProjectsApply1: () -> Iterable<XdResource> = {
    XdResource.all().asSequence().filter {
        !it.isDefined(XdResource::project)
    }.asIterable()
}
