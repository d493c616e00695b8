package jetbrains.jetpass.userManagement.persistence.migration

import kotlinx.dnq.query.toList
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile

/**
 * Links every contact without a user to the user of its user details, and gives every user without
 * a profile a new one.
 */
class JPContactAndUserProfileUpgradeMigration : MigrationImpl() {
    /**
     * The contacts are listed before linking, so setting a user never changes the query while it
     * is being iterated.
     */
    override fun apply() {
        // One pass only: a contact without details stays without a user and would match again.
        FindContactsWithoutUser().toList().forEach(LinkContactToUserDetails)
        // Each user gets exactly one new profile. A rerun selects only users that still have none.
        doUnit("Created profile of %d user(s) in %dms", FindUsersWithoutProfile, CreateProfileForUser)
    }
}

/**
 * Finds contact records without user connection.
 */
private object FindContactsWithoutUser : () -> XdQuery<XdContact> by {
    /**
     * Contacts that already have a user are skipped, so repeated runs see only leftovers.
     */
    XdContact.query(XdContact::user eq null)
}

/**
 * Links given [contact] to user which owns user plugin details this contact references to.
 */
private object LinkContactToUserDetails : (XdContact) -> Unit by { contact ->
    val details = contact.details
    /**
     * Contacts without details stay unlinked and keep matching FindContactsWithoutUser.
     */
    if (details != null) {
        // Only contacts whose user was null reach this line, so an existing user link is never
        // overwritten.
        contact.user = details.user
    }
}

/**
 * Finds users which do not have profile yet.
 */
private object FindUsersWithoutProfile : () -> XdQuery<XdUser> by {
    /**
     * Comparing with null selects users whose profile link is unset.
     */
    XdUser.query(XdUser::profile eq null)
}

/**
 * Creates profile for a given user [it]
 */
private object CreateProfileForUser : (XdUser) -> Unit by {
    /**
     * Once assigned, this user no longer matches FindUsersWithoutProfile.
     */
    it.profile = XdProfile.new(it)
}
