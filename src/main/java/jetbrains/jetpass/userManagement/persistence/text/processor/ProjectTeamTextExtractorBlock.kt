/*
 * Combines ProjectTeamSources and ProjectTeamTarget into a link extractor so that each project's
 * name is extracted as text attributed to its team.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal val projectTeamTextExtractor: LinkTextExtractorBuilder<XdProject, XdProjectTeam>.() -> Unit = {
    sources = ProjectTeamSources
    target = ProjectTeamTarget
    prop(XdProject::name)
}
