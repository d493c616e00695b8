package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.spring.SpringUtils
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
/**
 * Resolved lazily from Spring, so the bean is only looked up on first use.
 */
private val localeManager by SpringUtils.bean<LocaleContainer>()
private val notificationService by SpringUtils.bean<NotificationService>()
