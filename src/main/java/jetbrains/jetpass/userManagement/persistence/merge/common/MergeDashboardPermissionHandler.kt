/*
 * Used as the user, group and project merge handler. It repoints every dashboard permission whose
 * principal is the removed holder to the staying holder. A user merge also transfers ownership of
 * all dashboards owned by the removed user.
 */
package jetbrains.jetpass.userManagement.persistence.merge.common

import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.merge.group.GroupMergeHandler
import jetbrains.jetpass.userManagement.persistence.merge.project.ProjectMergeHandler
import jetbrains.jetpass.userManagement.persistence.merge.user.UserMergeHandler

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class MergeDashboardPermissionHandler : UserMergeHandler, GroupMergeHandler, ProjectMergeHandler {
  override fun merge(removedUser: XdUser, stayingUser: XdUser) {
    mergeDashboardPermissions(removedUser, stayingUser)

    // The matches are copied with toList before owners are reassigned, so the loop walks a fixed
    // list while the owner field changes.
    val dashboards = XdDashboard.query(XdDashboard::owner eq removedUser).toList()
    for (dashboard in dashboards) {
      dashboard.owner = stayingUser
    }
  }

  override fun merge(removed: XdProject, staying: XdProject) {
    // For projects, permissions move between the two projects' teams, not between the projects
    // themselves.
    mergeDashboardPermissions(removed.team, staying.team)
  }

  override fun merge(removed: XdUserGroup, staying: XdUserGroup) {
    mergeDashboardPermissions(removed, staying)
  }

  /**
   * Takes any XdAuthorityHolder, so users, groups and project teams all share this step.
   */
  private fun mergeDashboardPermissions(removed: XdAuthorityHolder, staying: XdAuthorityHolder) {
    val permissions = XdDashboardPermission.query(XdDashboardPermission::principal eq removed).toList()
    for (permission in permissions) {
      permission.principal = staying
    }
  }
}
