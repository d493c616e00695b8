/*
 * Configures the event descriptor for permissions by applying the UUID-object mapping, then
 * pairing the stored operation type with the API operation getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission

object PermissionEventMapping : (TypeDescriptorBuilder<XdPermission, Permission>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdPermission, Permission>) {
        with(builder) {
            mapUUIDObject()
            map(permissionOperationType, permissionOperation)
        }
    }
}
