package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import kotlin.reflect.KMutableProperty1

/**
 * Back link from a jabber contact to its owning details.
 */
internal object JabberContactDetails : KMutableProperty1<XdJabberContact, XdBaseUserDetails?> by XdJabberContact::details
