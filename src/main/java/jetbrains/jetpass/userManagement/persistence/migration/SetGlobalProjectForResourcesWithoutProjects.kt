/*
 * Moves each resource whose project link is unset into the global project. ResourcesWithoutProject
 * filters all resources in memory, GlobalProjectAssigner sets the link, and RefactoringUtil.doUnit
 * runs both.
 */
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
        RefactoringUtil.doUnit(ResourcesWithoutProject, GlobalProjectAssigner, "Moved %d resource(s) to the global project in %d ms")
    }
}

internal val ResourcesWithoutProject: () -> Iterable<XdResource> = {
    XdResource.all().asSequence().filter {
        // The check runs per resource in memory, on every resource the store holds.
        !it.isDefined(XdResource::project)
    }.asIterable()
}

/**
 * Applies the same test as the filter above, to a single resource.
 */
internal val HasNoProject: (XdResource) -> Boolean = {
    !it.isDefined(XdResource::project)
}

internal val GlobalProjectAssigner: (XdResource) -> Unit = {
    it.project = XdRoots.globalProject
}
