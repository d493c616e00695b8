package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * Generates scope convolution, concatenating scope IDs in alphabetical order.
 */
fun Sequence<XdService>.getConvolution(): String = map { it.entityId.toString() }.sorted().joinToString(":")
