/*
 * Holds XdAvatar's user property as a reusable property reference for event mapping.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar

internal val AvatarUserProperty = XdAvatar::user
