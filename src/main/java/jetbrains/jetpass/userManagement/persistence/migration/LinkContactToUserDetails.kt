package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdContact

/**
 * Links given [contact] to user which owns user plugin details this contact references to.
 */
private object LinkContactToUserDetails : (XdContact) -> Unit by { contact ->
    val it = contact.details
    /**
     * Contacts without details stay unlinked and keep matching FindContactsWithoutUser.
     */
    if (it != null) {
        contact.user = it.user
    }
}
