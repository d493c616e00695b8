/*
 * Exposes Avatar's getPictureUrl as a reusable function reference for event mapping.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.profile.Avatar

internal val AvatarPictureUrlGetter = Avatar::getPictureUrl
