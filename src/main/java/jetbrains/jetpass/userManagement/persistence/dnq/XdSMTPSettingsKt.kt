@file:JvmName("XdSMTPSettingsKt")

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.spring.bean

/**
 * Resolved lazily from the Spring context on first access.
 */
internal val notificationService by bean<NotificationService>()
