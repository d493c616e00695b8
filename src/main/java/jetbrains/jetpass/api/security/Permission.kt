/*
 * An identified permission, named by the operation string it returns.
 */
package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem

interface Permission : IdItem {
    fun getOperation(): String?
}
