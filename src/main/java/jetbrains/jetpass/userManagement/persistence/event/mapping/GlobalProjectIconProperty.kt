/*
 * Holds XdGlobalProject's icon property, which GlobalProjectEventMapping maps alongside Project's
 * getIcon.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject

internal val GlobalProjectIconProperty = XdGlobalProject::icon
