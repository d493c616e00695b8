package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import kotlin.reflect.KMutableProperty1

/**
 * Back link from an email contact to its owning details.
 */
internal object EmailContactDetails : KMutableProperty1<XdEmailContact, XdBaseUserDetails?> by XdEmailContact::details
