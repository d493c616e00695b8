/*
 * Unchecked error that NotificationService throws when a notification can't be prepared or sent.
 */
package jetbrains.jetpass.notification

open class NotificationException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
