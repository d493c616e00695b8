@file:JvmName("XdUserKt")

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.merge.user.UserMergeHandlers
import mu.KotlinLogging

/**
 * Services shared by user code in this package, each resolved through injection.
 */
internal val coreAuthModuleHolder: CoreAuthModuleHolder by injected()
internal val notificationService: NotificationService by injected()
internal val hubPrincipalManager: HubPrincipalManager by injected()
internal val urlProvider: FrontendURLProvider by injected()
internal val userMergeHandlers: UserMergeHandlers by injected()

internal val logger = KotlinLogging.logger { }
