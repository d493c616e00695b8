/*
 * Stored profile user property, which ProfileEventMapping maps with a null getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile

val profileUser = XdProfile::user
