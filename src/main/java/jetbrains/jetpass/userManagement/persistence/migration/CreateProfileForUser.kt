package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

/**
 * Creates profile for a given user [it]
 */
private object CreateProfileForUser : (XdUser) -> Unit by {
    /**
     * Once assigned, this user no longer matches FindUsersWithoutProfile.
     */
    it.profile = XdProfile.new(it)
}
