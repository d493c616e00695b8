/*
 * Holds XdJabberContact's jabber property, the counterpart of JabberContact's getJabber getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

internal val JabberContactJabberProperty = XdJabberContact::jabber
