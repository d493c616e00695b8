/*
 * An identified project with a name, key, creation time and icon.
 */
package jetbrains.jetpass.api.security

import java.util.Calendar
import jetbrains.jetpass.api.IdItem

interface Project : IdItem {
    fun getName(): String?
    fun getKey(): String?
    fun getCreationTime(): Calendar?
    fun getIcon(): String?
}
