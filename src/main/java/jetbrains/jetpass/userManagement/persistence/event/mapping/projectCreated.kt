/*
 * Property reference to the stored project's created value, taking an XdProject receiver.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

val projectCreated = XdProject::created
