/*
 * Finds each resource linked to more than one project and leaves it in at most one of them.
 * Resources are collected into a map first, and project links are changed only after the scan over
 * all resources has finished.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class FixResourcesInMultipleProjects : MigrationImpl() {
	override fun apply() {
		val resourcesToFix = HashMap<XdResource, List<XdProject>>()
		for (resource in XdResource.all()) {
			val projects = XdProject
				.query(XdProject::resources contains resource)
				.toList()
			// Resources in zero or one project are left untouched.
			if (projects.size > 1) {
				resourcesToFix[resource] = projects
			}
		}
		for ((resource, projects) in resourcesToFix) {
			// A resource may stay in one project only, preferably a non-global one
			val normalProject = projects.firstOrNull { it !is XdGlobalProject }
			// For example, projects [global, A, B] leave the resource only in A; if all are
			// global, it ends up in none.
			projects.forEach { it.resources.remove(resource) }
			normalProject?.resources?.add(resource)
		}
	}
}
