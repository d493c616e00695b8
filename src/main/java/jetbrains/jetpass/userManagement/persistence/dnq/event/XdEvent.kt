package jetbrains.jetpass.userManagement.persistence.dnq.event

import mu.KotlinLogging

/**
 * The logger name is derived from this file.
 */
private val logger = KotlinLogging.logger {}
