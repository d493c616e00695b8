/*
 * Runs every ProjectMergeHandler that Spring injects, in list order, for one removed and staying
 * project pair, so each part of a project merge sits in its own component.
 */
package jetbrains.jetpass.userManagement.persistence.merge.project

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component(value = "projectMergeHandlers")
class ProjectMergeHandlers {

    @Autowired
    var handlers: List<ProjectMergeHandler> = emptyList()

    fun merge(removed: XdProject, staying: XdProject) {
        handlers.forEach { it.merge(removed, staying) }
    }

}
