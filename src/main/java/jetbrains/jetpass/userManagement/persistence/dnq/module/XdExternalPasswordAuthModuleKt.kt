@file:JvmName("XdExternalPasswordAuthModuleKt")

package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache

/**
 * Web target cache, looked up via [SpringUtils.bean].
 */
internal val webTargetCache: WebTargetCache by SpringUtils.bean()
