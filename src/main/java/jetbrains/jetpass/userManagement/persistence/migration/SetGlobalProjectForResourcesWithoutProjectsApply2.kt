package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

/**
 * Resources lacking a project are placed under the global project.
 */
internal val SetGlobalProjectForResourcesWithoutProjectsApply2: (XdResource) -> Unit = {
    it.project = XdRoots.globalProject
}
