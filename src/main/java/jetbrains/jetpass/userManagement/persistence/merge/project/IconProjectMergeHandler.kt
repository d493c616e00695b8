/*
 * Hands the removed project's icon to the staying project during a merge.
 */
package jetbrains.jetpass.userManagement.persistence.merge.project

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import org.springframework.stereotype.Component

@Component
class IconProjectMergeHandler : ProjectMergeHandler {
    override fun merge(removed: XdProject, staying: XdProject) {
        // An icon already on the staying project wins; clearing the removed side means the icon is
        // no longer referenced by the removed project.
        if (staying.icon == null && removed.icon != null) {
            staying.icon = removed.icon
            removed.icon = null
        }
    }
}
