/*
 * Abstract base for user details that authenticate with a stored password hash, a salt and an md5
 * flag selecting the hash mode. Plain passwords pass a strength check, get a fresh salt and are
 * stored as a non-MD5 hash, while imported hashes can be stored directly as SHA or MD5. matches
 * rehashes a candidate with the stored salt and mode and compares the result. The companion's
 * login tries five lookups in order (email details, login details, user login, profile email, user
 * id) and returns the first details whose password matches, preferring details that came from the
 * requesting service.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.password.PasswordHashier
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordException
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException

import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.util.isDefined
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

abstract class XdPasswordUserDetails(entity: Entity) : XdBaseUserDetails(entity) {

    override var jabber by xdLink0_1(XdJabberContact, onDelete = OnDeletePolicy.CLEAR)

    /**
     * Service the details came from; whereMatchesPassword checks details of the requesting service
     * first.
     */
    var originService by xdLink0_1(XdService, onDelete = OnDeletePolicy.CLEAR)
    /**
     * When true, matches hashes candidates in MD5 mode; setPlainPassword always stores false.
     */
    var md5 by xdBooleanProp()
    var password by xdRequiredStringProp()
    var salt by xdStringProp()
    var passwordChangeRequired by xdBooleanProp()

    /**
     * A jabber contact that is not also the user's profile jabber is deleted along with these
     * details; a shared one is kept and only unlinked from them.
     */
    override fun destructor() {
        if (user.profile.jabber != jabber) {
            jabber?.delete()
        } else {
            jabber?.details = null
        }
        super.destructor()
    }

    @Throws(WeakPasswordValidationException::class)
    fun checkPasswordStrength(plainPassword: String) {
        try {
            // The user is passed only when the link is set, so details not yet attached to a user
            // are checked with a null user.
            PasswordHashier.checkPasswordStrength(plainPassword, if (isDefined(XdPasswordUserDetails::user)) user else null)
        } catch (ex: WeakPasswordException) {
            // Rethrown as a validation error bound to the password property of this entity.
            throw ex.toValidationException(entity as TransientEntity, "password")
        }

    }

    fun setSHAPassword(passwordHash: String, salt: String?) {
        setHashedPassword(passwordHash, salt, false)
    }

    fun setMD5Password(passwordHash: String, salt: String?) {
        setHashedPassword(passwordHash, salt, true)
    }

    private fun setHashedPassword(passwordHash: String, salt: String?, md5: Boolean) {
        this.md5 = md5
        // Normalises an empty salt to null, so the stored salt is either null or non-empty.
        this.salt = if (salt == null || salt.isEmpty()) null else salt
        this.password = passwordHash
        // Storing any hash clears the change-required flag, so restorePassword's not-changed check
        // no longer applies afterwards.
        this.passwordChangeRequired = false
    }

    @Throws(WeakPasswordValidationException::class)
    fun setPlainPassword(plainPassword: String) {
        checkPasswordStrength(plainPassword)
        val salt = PasswordHashier.generateSaltDefault()
        val hashedPassword = PasswordHashier.hash(plainPassword, salt, false)
        setSHAPassword(hashedPassword, salt)
    }

    fun matches(plainPassword: String): Boolean {
        // Rehashes the candidate with the stored salt and hash mode, so imported MD5 hashes still
        // verify without conversion.
        return password == PasswordHashier.hash(plainPassword, salt, md5)
    }

    /**
     * True only while the password property has unsaved changes in the current transaction.
     */
    fun hasPasswordChanged() = hasChanges(XdPasswordUserDetails::password)

    override fun generateSecret(): String {
        // Appending the hash ties the secret to the current password, so changing the password
        // changes the secret.
        return super.generateSecret() + password
    }

    companion object : XdUUIDObjectNaturalEntityType<XdPasswordUserDetails>("JPPasswordUserDetails") {

        // Tries each lookup in turn and returns the first details whose password matches.
        fun login(userName: String, plainPassword: String, serviceID: String? = null): XdPasswordUserDetails? {
            // xdService may be null; whereMatchesPassword then skips the service-first pass and
            // searches all candidates.
            val xdService = XdService.resolve(serviceID)
            logger.debug { "Logging in with [$userName] and service [$xdService {$serviceID}]" }
            var details: XdPasswordUserDetails?


            details = tryLoginWithLogging(userName, "email") {
                XdEmailUserDetails.query(XdEmailUserDetails::email.matches(XdEmailContact::email eq userName))
                        .whereMatchesPassword(plainPassword, xdService)
            }
            if (details != null) return details


            // Login details match either by login or by linked email, so an address can still
            // succeed here after the email-details lookup fails.
            details = tryLoginWithLogging(userName, "login (or email of JPUsernamePasswordDetails)") {
                XdLoginUserDetails.query(XdLoginUserDetails::login eq userName
                                or XdLoginUserDetails::email.matches(XdEmailContact::email eq userName))
                        .whereMatchesPassword(plainPassword, xdService)
            }
            if (details != null) return details


            // Falls back to any password details of users whose login equals the given name.
            details = tryLoginWithLogging(userName, "current login") {
                XdUser.query(XdUser::login eq userName)
                        .flatMapDistinct(XdUser::details)
                        .filterIsInstance(XdPasswordUserDetails)
                        .whereMatchesPassword(plainPassword, xdService)
            }
            if (details != null) return details

            // Among details of users found by profile email, only those without an email contact
            // of their own are considered.
            details = tryLoginWithLogging(userName, "current email") {
                XdProfile.query(XdProfile::email.matches(XdEmailContact::email eq userName))
                        .mapDistinct(XdProfile::user)
                        .flatMapDistinct(XdUser::details)
                        .filterIsInstance(XdPasswordUserDetails)
                        .query(XdPasswordUserDetails::email eq (null as XdEmailContact?))
                        .whereMatchesPassword(plainPassword, xdService)
            }
            if (details != null) return details

            // Last lookup resolves the name through XdUser.resolve and checks that user's password
            // details.
            details = tryLoginWithLogging(userName, "userId") {
                XdPasswordUserDetails.query(XdPasswordUserDetails::user eq XdUser.resolve(userName))
                        .whereMatchesPassword(plainPassword, xdService)
            }
            if (details != null) return details

            // Null when no lookup yields details with a matching password.
            return null
        }

        private fun tryLoginWithLogging(username: String, loginType: String, action: () -> XdPasswordUserDetails?) : XdPasswordUserDetails? {
            logger.trace {"Try to login [$username] via $loginType" }
            // apply returns the action's result unchanged while logging whether it was null.
            return action().apply {
                logger.debug {"Login of [$username] via $loginType was ${ if (this@apply != null) "successful" else "unsuccessful"}"}
            }
        }

        /**
         * Example: if details from the given service and from another service both match, the
         * first pass returns the service's; if none of the service's match, the second pass scans
         * all candidates, the service's included again.
         */
        private fun XdQuery<out XdPasswordUserDetails>.whereMatchesPassword(plainPassword: String, service: XdService?): XdPasswordUserDetails? {
            if (service != null) {
                val res = query(XdPasswordUserDetails::originService eq service).asSequence().firstOrNull { it.matches(plainPassword) }
                if (res != null) {
                    return res
                }
            }
            return asSequence().firstOrNull { it.matches(plainPassword) }
        }
    }

}
