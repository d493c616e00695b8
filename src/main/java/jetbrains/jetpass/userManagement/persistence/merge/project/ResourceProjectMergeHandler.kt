/*
 * Copies every resource linked to the removed project into the staying project's resources during
 * a merge.
 */
package jetbrains.jetpass.userManagement.persistence.merge.project

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.addAll
import org.springframework.stereotype.Component

@Component
class ResourceProjectMergeHandler : ProjectMergeHandler {
    override fun merge(removed: XdProject, staying: XdProject) {
        staying.resources.addAll(removed.resources)
    }
}
