package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver

/**
 * Resolved lazily from the Spring context through a delegate, so the bean must exist before first
 * use.
 */
internal val accessLogSaver : AccessLogSaver by SpringUtils.bean()
