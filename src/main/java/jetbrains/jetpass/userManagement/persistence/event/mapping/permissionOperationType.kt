/*
 * Stored permission operation type property, paired with the API operation getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission

val permissionOperationType = XdPermission::operationType
