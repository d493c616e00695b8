/*
 * Resolves a project to its team; it is the target function in projectTeamTextExtractor, running
 * opposite to ProjectTeamSources.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal object ProjectTeamTarget : (XdProject) -> XdProjectTeam {
    override fun invoke(project: XdProject): XdProjectTeam = project.team
}
