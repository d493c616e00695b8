package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.UntrustedRedirectURIManager

import mu.KotlinLogging

/**
 * Resolved lazily from the Spring context on first access.
 */
private val untrustedRedirectURIManager: UntrustedRedirectURIManager by SpringUtils.bean()

private val logger = KotlinLogging.logger {}
