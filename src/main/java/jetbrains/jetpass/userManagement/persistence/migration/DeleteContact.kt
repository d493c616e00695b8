package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdContact

internal object DeleteContact : (XdContact) -> Unit {
    override operator fun invoke(contact: XdContact) {
        // Removes the contact entity itself, not only a link to it.
        contact.delete()
    }
}
