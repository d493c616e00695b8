/*
 * Exposes JabberContact's getJabber, the counterpart of JabberContactJabberProperty for event
 * mapping.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.profile.JabberContact

internal val JabberContactJabberGetter = JabberContact::getJabber
