/*
 * Gives a login to each user who has details of one entity type but no login yet. For every such
 * user, the block passed to doUnit tries the subclass's getLogin on each of that user's matching
 * details and keeps the first non-empty result. If none is found, it falls back to the user's
 * visible name. Any value that fails validation is repaired through LoginUtils before it is saved,
 * and the number of repairs is logged at the end.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers._int
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import mu.KLogging

abstract class LoginMigration<XD : XdBaseUserDetails>(entityType: XdEntityType<out XD>) : MigrationImpl() {
    companion object : KLogging()

    /**
     * The cast removes the out-projection, so that details and getLogin can work with XD directly.
     */
    @Suppress("UNCHECKED_CAST")
    val entityType: XdEntityType<XD> = entityType as XdEntityType<XD>

    val details: XdQuery<XD>
        get() = entityType.all()

    override fun apply() {
        /**
         * This is a mutable box, because the per-user lambda must increment a counter declared
         * outside it.
         */
        val brokenLoginsCount = _int(0)

        // Users owning details of this type that still have no login
        doUnit("Added %d login(s) to users from ${entityType.entityType} details in %dms", {
            details
                .mapDistinct(XdBaseUserDetails::user)
                .intersect(XdUser.query(XdUser::login eq null))
        }) { user ->
            val details = user.details.intersect(this@LoginMigration.details)
            var candidate: String? = null
            for (detail in details) {
                candidate = getLogin(detail as XD)
                if (!candidate.isNullOrEmpty()) {
                    break
                }
            }
            if (candidate.isNullOrEmpty()) {
                logger.warn { "Found empty login for user: ${user.visibleName}" }
                candidate = user.visibleName
            }

            // An invalid value is narrowed to a username or email, stripped of any URI form, then
            // fixed, and each such user adds one to the count.
            if (!LoginUtils.isValidLogin(candidate)) {
                brokenLoginsCount.value++
                val fixed = LoginUtils.fix(LoginUtils.tryStripFromUri(EmailUtils.getUsernameOrEmail(candidate)))
                logger.info { "Found invalid login: $candidate fixed to: $fixed" }
                candidate = fixed
            }
            if (candidate != null) {
                user.login = candidate
            }
        }

        logger.info { "Total broken logins of type ${entityType.entityType}: ${brokenLoginsCount.value}" }
    }

    protected abstract fun getLogin(details: XD): String?
}
