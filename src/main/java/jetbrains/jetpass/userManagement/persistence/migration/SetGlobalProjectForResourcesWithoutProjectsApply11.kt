package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.util.isDefined

/**
 * True only for a resource whose project is not defined.
 */
internal val SetGlobalProjectForResourcesWithoutProjectsApply11: (XdResource) -> Boolean = {
    !it.isDefined(XdResource::project)
}
