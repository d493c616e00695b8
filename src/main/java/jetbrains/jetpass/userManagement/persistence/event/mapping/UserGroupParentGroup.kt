/*
 * Function reference reading an XdUserGroup's parent group, typed as the nullable base group type.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

val userGroupParentGroup: (XdUserGroup) -> XdBaseUserGroup? = XdUserGroup::parentGroup
