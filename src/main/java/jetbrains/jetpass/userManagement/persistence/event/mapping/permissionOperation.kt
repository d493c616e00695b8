/*
 * Unbound API permission operation getter, paired with the stored operation type.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Permission

val permissionOperation = Permission::getOperation
