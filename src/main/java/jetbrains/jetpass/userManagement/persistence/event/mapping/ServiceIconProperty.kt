/*
 * Wraps XdService::icon as a named object, handing all reads, writes and property metadata to it.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlin.reflect.KMutableProperty1

internal object ServiceIconProperty: KMutableProperty1<XdService, XdFile?> by XdService::icon
