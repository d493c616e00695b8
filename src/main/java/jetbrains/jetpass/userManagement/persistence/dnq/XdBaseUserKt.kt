package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils

/**
 * Resolved lazily from the Spring context on first use.
 */
private val jetPass: JetPassMainApp by SpringUtils.bean()

/**
 * Resolved lazily from the Spring context on first use.
 */
internal val permissionCache: PermissionCache by SpringUtils.bean()
