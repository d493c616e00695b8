@file:JvmName("XdFileKt")

package jetbrains.jetpass.userManagement.persistence.dnq

import mu.KotlinLogging

/**
 * File-level logger for the thumbnail code in XdFile.
 */
internal val logger = KotlinLogging.logger {  }
