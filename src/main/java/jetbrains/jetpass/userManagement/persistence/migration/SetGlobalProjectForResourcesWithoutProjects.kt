package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

/**
 * Puts every resource without a project into the global project.
 */
class SetGlobalProjectForResourcesWithoutProjects : MigrationImpl() {
    override fun apply() {
        RefactoringUtil.doUnit(SetGlobalProjectForResourcesWithoutProjectsApply1, SetGlobalProjectForResourcesWithoutProjectsApply2, "Moved %d resource(s) to the global project in %d ms")
    }
}

/**
 * Filters in memory over all resources, keeping only those whose project is not defined.
 */
internal val SetGlobalProjectForResourcesWithoutProjectsApply1: () -> Iterable<XdResource> = {
    XdResource.all().asSequence().filter {
        !it.isDefined(XdResource::project)
    }.asIterable()
}

/**
 * True only for a resource whose project is not defined.
 */
internal val SetGlobalProjectForResourcesWithoutProjectsApply11: (XdResource) -> Boolean = {
    !it.isDefined(XdResource::project)
}

/**
 * Resources lacking a project are placed under the global project.
 */
internal val SetGlobalProjectForResourcesWithoutProjectsApply2: (XdResource) -> Unit = {
    it.project = XdRoots.globalProject
}
