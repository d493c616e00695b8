package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import kotlin.reflect.KMutableProperty1

/**
 * Typed on the base XdContact so one condition covers every contact kind.
 */
internal object ContactDetails : KMutableProperty1<XdContact, XdBaseUserDetails?> by XdContact::details
