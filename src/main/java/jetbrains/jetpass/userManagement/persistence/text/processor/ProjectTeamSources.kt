/*
 * Maps a project team to a one-element query over that team's project, and is used as the sources
 * function in projectTeamTextExtractor.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.queryOf

internal object ProjectTeamSources : (XdProjectTeam) -> XdQuery<XdProject> {
    override fun invoke(xdTeam: XdProjectTeam): XdQuery<XdProject> = XdProject.queryOf(xdTeam.project)
}
