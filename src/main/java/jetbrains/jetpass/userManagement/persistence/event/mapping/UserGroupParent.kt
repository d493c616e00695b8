/*
 * Function reference to UserGroup.getParent; its result may be null.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.UserGroup

val userGroupParent: (UserGroup) -> UserGroup? = UserGroup::getParent
