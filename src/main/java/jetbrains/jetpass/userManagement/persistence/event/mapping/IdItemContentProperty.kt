/*
 * Holds XdFile's content property, which IdItemEventMapping registers with a null getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdFile

internal val IdItemContentProperty = XdFile::content
