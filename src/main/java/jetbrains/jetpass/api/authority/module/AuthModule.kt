/*
 * An identified auth module with a name and an integer ordinal.
 */
package jetbrains.jetpass.api.authority.module

import jetbrains.jetpass.api.IdItem

interface AuthModule : IdItem {
    fun getName(): String?
    fun getOrdinal(): Int
}
