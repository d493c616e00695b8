package jetbrains.jetpass.notification

/**
 * The recipient of a notification.
 */
data class FMUser(val login: String, val visibleName: String, val email: String)
