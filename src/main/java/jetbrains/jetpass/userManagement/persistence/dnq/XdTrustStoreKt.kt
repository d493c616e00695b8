@file:JvmName("XdTrustStoreKt")

package jetbrains.jetpass.userManagement.persistence.dnq

import mu.KotlinLogging

/**
 * Module-wide logger used while loading trust managers.
 */
internal val logger = KotlinLogging.logger {}
