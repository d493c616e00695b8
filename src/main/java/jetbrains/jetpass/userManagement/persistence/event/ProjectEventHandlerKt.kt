@file:JvmName("ProjectEventHandlerKt")

package jetbrains.jetpass.userManagement.persistence.event

/**
 * Appends "_team" to a uuid to form the team group ID, e.g. "42" becomes "42_team".
 */
internal fun String.toGroupId() = this + "_team"
