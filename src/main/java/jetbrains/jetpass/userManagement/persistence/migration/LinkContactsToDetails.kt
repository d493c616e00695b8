package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails

internal object LinkContactsToDetails : (XdPasswordUserDetails) -> Unit {
    override operator fun invoke(details: XdPasswordUserDetails) {
        details.email?.let { contact ->
            if (contact.details == null) {
                // Only unlinked contacts are filled; a contact already pointing at other details
                // keeps that link.
                contact.details = details
            }
        }
        details.jabber?.let { contact ->
            if (contact.details == null) {
                contact.details = details
            }
        }
    }
}
