@file:JvmName("XdRootServiceKt")

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.spring.bean
import webr.framework.url.HostToBaseUrlConfiguration

/**
 * Resolved lazily from the Spring context on first access.
 */
internal val hostToBaseUrlConfiguration by bean<HostToBaseUrlConfiguration>()
