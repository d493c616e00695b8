@file:JvmName("XdContactKt")

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import mu.KotlinLogging

/**
 * Resolved through Spring, so it needs the application context to be present.
 */
internal val urlDAO by SpringUtils.bean<UrlDAO>()

internal val logger = KotlinLogging.logger {}
