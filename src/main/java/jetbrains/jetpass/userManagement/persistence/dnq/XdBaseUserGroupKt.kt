package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils

/**
 * Resolved lazily from the Spring context on first use.
 */
internal val urlDAO: UrlDAO by SpringUtils.bean()
