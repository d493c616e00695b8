package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlin.reflect.KMutableProperty1

/**
 * Exposes the jabber link as a property object usable in query conditions.
 */
internal object PasswordUserDetailsJabber : KMutableProperty1<XdPasswordUserDetails, XdJabberContact?> by XdPasswordUserDetails::jabber
