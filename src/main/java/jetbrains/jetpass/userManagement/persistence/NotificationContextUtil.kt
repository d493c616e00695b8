/*
 * Converts persistence entities into the notification models, filling in a service's base URL and
 * its icon.
 */
package jetbrains.jetpass.userManagement.persistence

import java.io.InputStream
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.notification.FMIcon
import jetbrains.jetpass.notification.FMService
import jetbrains.jetpass.notification.FMUser
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

private val urlDAO : UrlDAO by SpringUtils.bean()

internal fun XdService.asFMService(): FMService {
    // A service without a home URL falls back to the server base URL; a service without an icon
    // gets no FMIcon.
    return FMService(name, homeUrl ?: urlDAO.serverBaseUrl, icon?.let { file ->
        val mime = file.mimeType ?: ""
        object : FMIcon(mime) {
            /**
             * Icon content is read inside a new transactional block on each getInputStream call,
             * not during conversion.
             */
            override fun getInputStream(): InputStream = legacyTransactional { file.content }
        }
    } )
}

internal fun XdUser.asFMUser(email: String) = FMUser(login, visibleName, email)
