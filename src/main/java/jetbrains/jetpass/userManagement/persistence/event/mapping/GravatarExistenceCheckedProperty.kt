/*
 * Holds XdGravatar's existenceChecked property as a reusable reference for event mapping.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar

internal val GravatarExistenceCheckedProperty = XdGravatar::existenceChecked
