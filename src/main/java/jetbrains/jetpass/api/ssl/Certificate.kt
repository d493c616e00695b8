/*
 * An identified certificate whose data is held as a string, which may be null.
 */
package jetbrains.jetpass.api.ssl

import jetbrains.jetpass.api.IdItem

interface Certificate : IdItem {
    val data: String?
}
