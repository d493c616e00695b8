/*
 * Stored profile locale property, paired with profileLocaleGetter in ProfileEventMapping.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile

val profileLocale = XdProfile::locale
