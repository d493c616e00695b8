package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.spring.SpringUtils

/**
 * Resolved through the SpringUtils.bean() delegate and visible only within this file.
 */
private val notificationService: NotificationService by SpringUtils.bean()
