/*
 * Sets a project on every resource whose project is undefined, choosing it from the projects whose
 * resources link contains that resource, and then reports resources that have no service. Each
 * step passes a candidate supplier, a per-resource action and a count message to a doUnit helper.
 * The first step uses the helper from RefactoringUtil.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.plus
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.isDefined
import mu.KLogging

class UpdateJPResourceProjectRelation : MigrationImpl() {

    companion object : KLogging()

    override fun apply() {
        RefactoringUtil.doUnit(
            {
                XdResource.all().asSequence()
                    .filterNot { it.isDefined(XdResource::project) }
                    .asIterable()
            },
            { resource ->
                val projects = XdProject.query(XdProject::resources contains resource).toList()

                // A resource with no linking project gets the global project, and one with exactly
                // one gets that project. With several, such as [global, A, B], it is unlinked from
                // all of them and gets A, the first non-global one. If every match is global, it
                // gets the global project.
                resource.project = when {
                    projects.isEmpty() -> XdRoots.globalProject
                    projects.size == 1 -> projects.single()
                    else -> {
                        logger.warn(
                            "Found more than one project for resource: [${resource.key}] ${resource.name} " +
                                "Only first non global will be applied."
                        )
                        // Unlinks the resource from every matching project before the single
                        // chosen project is assigned.
                        projects.forEach { project -> project.resources.remove(resource) }

                        projects.asSequence()
                            .filterNot { it is XdGlobalProject }
                            .firstOrNull()
                            ?: XdRoots.globalProject
                    }
                }
            },
            "Updated %d resource(s)"
        )

        showUnattachedResource()
    }

    private fun showUnattachedResource() {
        // Grows with each reported resource so that later evaluations of the query exclude it.
        var visited = XdResource.emptyQuery()

        doUnit(
            "%d resource(s) without service found",
            {
                (XdResource.all() exclude visited).query(XdResource::service eq null)
            },
            { resource -> visited += XdResource.queryOf(resource) }
        )
    }
}
