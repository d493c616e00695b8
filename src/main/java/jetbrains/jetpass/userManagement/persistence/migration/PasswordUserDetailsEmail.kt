package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import kotlin.reflect.KMutableProperty1

/**
 * Exposes the email link as a property object usable in query conditions.
 */
internal object PasswordUserDetailsEmail : KMutableProperty1<XdPasswordUserDetails, XdEmailContact?> by XdPasswordUserDetails::email
