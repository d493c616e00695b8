package jetbrains.jetpass.userManagement.persistence.dnq

import mu.KotlinLogging

/**
 * Logger for this file, named after its enclosing class.
 */
private val logger = KotlinLogging.logger {  }
