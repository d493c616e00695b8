/*
 * Migration that deletes gravatars whose user's profile has no email, then gives profiles with an
 * email but no avatar one avatar each: an existing gravatar of that profile's user, or a new one.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging

class CleanGRAvatarsWithEmptyEmails : MigrationImpl() {

    companion object : KLogging()

    override fun apply() {
        /**
         * The email test runs in memory over all gravatars, because it reads through the loaded
         * user and profile rather than through the query.
         */
        RefactoringUtil.doUnit({ XdGravatar.all().asSequence().filter { it.user.profile.email == null }.asIterable() }, { it.delete() }, "Removed %d not associated with emails GRAvatar(s)")
        doUnit(
                "Updated %d userprofile(s) in %dms",
                { XdProfile.query(XdProfile::avatar eq null and (XdProfile::email ne null)) },
                { profile ->
                    // keep the first gravatar of the profile's user, drop the rest
                    var first = true
                    // Selects gravatars whose user has this profile, so more than one may match.
                    val lostGravatars = XdGravatar.query(XdGravatar::user matches (XdUser::profile eq profile))
                    for (gravatar in lostGravatars) {
                        if (first) {
                            profile.avatar = gravatar
                        } else {
                            logger.info("Removed lost GRAvatar")
                            gravatar.delete()
                        }
                        // For example, with three matches the first becomes the avatar and the
                        // other two are deleted.
                        first = false
                    }
                    // Still true only when the query returned nothing, so a fresh gravatar is
                    // created.
                    if (first) {
                        profile.avatar = XdGravatar.new(profile)
                    }
                }
        )
    }
}
