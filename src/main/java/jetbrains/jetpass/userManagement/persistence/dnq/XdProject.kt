package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.merge.project.ProjectMergeHandlers

/**
 * Looked up from Spring on first access rather than at file load.
 */
private val projectMergeHandlers by SpringUtils.bean<ProjectMergeHandlers>()
