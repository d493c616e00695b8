package jetbrains.jetpass.userManagement.persistence.dnq

import mu.KotlinLogging

/**
 * Logger for this file, created once at load time and named after the file's class.
 */
private val logger = KotlinLogging.logger {}
