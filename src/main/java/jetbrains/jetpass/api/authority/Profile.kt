/*
 * Profile data exposing only the chosen locale, which may be null.
 */
package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.settings.Locale

interface Profile {
    fun getLocale(): Locale?
}
