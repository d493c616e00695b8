/*
 * Sets a missing operation type on permissions by matching keywords in each lowercased name. After
 * logging the total count, it gives doUnit a query for permissions with a null type and an action
 * that sets one permission's type.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import mu.KLogging

class AddOperationAndEntityTypeToPermission : MigrationImpl() {
    companion object : KLogging()
    public override fun apply() {
        val totalPermissions = XdPermission.all()
        logger.info {
            "Total found permission(s): ${totalPermissions.size()}"
        }
        doUnit(
            "Added operations for %d permission(s)",
            {
                // Only permissions whose operation type is null are selected.
                XdPermission.query(
                    XdPermission::operationType eq (null as String?)
                )
            },
            { permission: XdPermission ->
                val name = permission.name.toLowerCase()
                val operationType = when {
                    // The first matching branch wins, so "update-delete" becomes UPDATE; "View
                    // Issue" lowercases to match READ, and names with no keyword get ADMIN.
                    name.contains("edit") || name.contains("update") -> XdPermission.UPDATE
                    name.contains("create") || name.contains("write") -> XdPermission.CREATE
                    name.contains("view") || name.contains("read") -> XdPermission.READ
                    name.contains("delete") || name.contains("remove") -> XdPermission.DELETE
                    name.contains("admin") -> XdPermission.ADMIN
                    else -> XdPermission.ADMIN
                }

                logger.info {
                    "Adding operation $operationType to permission: $name"
                }

                permission.operationType = operationType
            }
        )
    }
}
