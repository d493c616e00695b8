package jetbrains.jetpass.userManagement.persistence.dnq

import mu.KotlinLogging

/**
 * One logger shared by everything in this file.
 */
private val logger = KotlinLogging.logger {}
