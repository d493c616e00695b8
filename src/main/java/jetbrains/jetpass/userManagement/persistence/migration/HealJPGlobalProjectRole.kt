/*
 * Moves project roles to the global project when their project has no name defined or its entity
 * has the legacy type JPGlobalSpace. The matching roles are selected before RefactoringUtil.doUnit
 * updates them.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined
import kotlin.sequences.asIterable

class HealJPGlobalProjectRole : MigrationImpl() {
	override fun apply() {
		RefactoringUtil.doUnit(
			{
				// Roles without a project or bound to the legacy global space
				XdProjectRole.all().asSequence().filter {
					!it.project.isDefined(XdProject::name) ||
							it.project.entity.type == "JPGlobalSpace"
				}.asIterable()
			},
			{
				// Every role that matches is reassigned, whatever project it had before.
				it.project = XdRoots.globalProject
			}
		)
	}
}
