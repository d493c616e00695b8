package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder

/**
 * Both services are resolved lazily through the bean delegate, not at file load.
 */
private val notificationService: NotificationService by bean()
private val coreAuthModuleHolder: CoreAuthModuleHolder by bean()
