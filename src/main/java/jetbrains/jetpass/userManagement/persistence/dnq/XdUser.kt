/*
 * Defines the persisted user entity and its companion factory, which creates users with unique
 * logins, registers users from a login, password and email, and invites users by email. A user
 * owns child details, a profile, a password-restore token, auth results and an agreement consent,
 * and links to favorite projects. Registration creates the details first, then the user, links the
 * two, records the access and flushes the session. Only then does it try to send the registration
 * email. On flush, newly attached details add the user to their auth setting's auto-join groups,
 * and merge folds other users into this one before applying field overrides.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.notification.NotificationException
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.UserAlreadyExistsException
import jetbrains.jetpass.userManagement.persistence.asFMService
import jetbrains.jetpass.userManagement.persistence.asFMUser
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthResults
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.*
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.*
import kotlinx.dnq.util.*
import org.joda.time.DateTime
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.merge.user.UserMergeHandlers
import mu.KotlinLogging

/**
 * Both register and invite take the core auth module for new details from this holder.
 */
private val coreAuthModuleHolder: CoreAuthModuleHolder by injected()
internal val hubPrincipalManager: HubPrincipalManager by injected()
internal val urlProvider: FrontendURLProvider by injected()
internal val userMergeHandlers: UserMergeHandlers by injected()

private val logger = KotlinLogging.logger { }

class XdUser(entity: Entity) : XdBaseUser(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUser>("JPUser") {
        private val MAX_LOGIN_RETRIES = 256

        /**
         * A null login becomes an empty string before the uniqueness check. Because name defaults
         * to login, the login fallback for the visible name only applies when the caller passes
         * name as null explicitly.
         */
        fun new(login: String? = null, name: String? = login): XdUser {
            return new {
                val uniqueLogin = findUniqueLogin(login ?: "")
                val visibleName = name
                        ?: login
                        ?: uniqueLogin

                init(uniqueLogin, visibleName)

                // The profile is created inside the same new block, so the user never exists
                // without its required child profile.
                profile = XdProfile.new(this)
            }
        }

        /**
         * Each retry increments the previous candidate with a growing counter, so the suffix steps
         * build on each other. If the login is still taken once cnt passes 256, it throws, which
         * means at most 256 altered candidates are tried.
         */
        internal fun findUniqueLogin(login: String): String {
            var cnt = 1
            var fixedLogin = login
            while (isLoginUsed(fixedLogin, null)) {
                if (cnt > MAX_LOGIN_RETRIES) throw IllegalStateException("Unable to create unique login after $MAX_LOGIN_RETRIES retries")
                fixedLogin = LoginUtils.increment(fixedLogin, cnt++)
            }
            return fixedLogin
        }

        fun register(visibleName: String?, email: String, login: String?, password: String, loginContext: LoginContext): XdBaseUserDetails {
            val trimmedEmail = email.trim()
            val details = XdLoginUserDetails.new(login, password, coreAuthModuleHolder.coreAuthModule)
            details.createOrUpdateEmailContact(trimmedEmail, false)

            // This assumes the previous call set the email contact. If it did not, the non-null
            // assertion throws.
            val emailContact = details.email!!

            // The visible name falls back from visibleName to login to the email contact's user
            // name, and empty strings count as missing.
            var name = visibleName

            if (name == null || name.isEmpty()) {
                name = login
            }

            if (name == null || name.isEmpty()) {
                name = emailContact.userName
            }

            // XdUser.new may still change this login to make it unique, so details registered
            // without a login copy the final value back from the user.
            val fixedLogin = if (login == null || login.isEmpty()) LoginUtils.fix(name) else login
            val user = XdUser.new(fixedLogin, name)
            // details registered without a login take the one the user got
            if (login == null || login.isEmpty()) details.login = user.login

            user.details.add(details)

            details.access(loginContext)

            // The flush triggers beforeFlush, so auto-join groups are assigned before the email
            // step runs.
            DnqUtils.getCurrentTransientSession().flush()

            if(XdSMTPSettings.instance.enabled) {
                try {
                    val service = XdRoots.rootService.hostService

                    emailContact.withVerificationURL {
                        notificationService.registration(user.asFMUser(email = trimmedEmail), service.asFMService(), it)
                    }
                } catch (e: NotificationException) {
                    logger.error(e, {"Can't send registration email to user ${fixedLogin} <${trimmedEmail}>"})
                }
            }

            return details
        }

        fun invite(email: String, baseUrl: String?): XdUser {
            val trimmedEmail = email.trim()

            // Any existing contact with the same trimmed email rejects the invite, whichever user
            // owns it.
            val existingContact = XdEmailContact.query(XdEmailContact::email eq trimmedEmail).firstOrNull()
            if (existingContact != null) {
                throw UserAlreadyExistsException(trimmedEmail)
            }

            val details = XdEmailUserDetails.new(EmailContactImpl(trimmedEmail), coreAuthModuleHolder.coreAuthModule)

            val username = details.email?.userName
            // The login comes from the email's user name, is fixed, and is then made unique by
            // new. The visible name is overridden only when a user name exists.
            val user = XdUser.new(LoginUtils.fix(username)).apply {
                if (username != null) visibleName = username
                this.details.add(details)
            }

            // The token's code is embedded in the invite URL sent below. The sender shown is the
            // current principal's name, or the host service name when there is no principal.
            val passwordRestoreToken = XdPasswordRestoreToken.createToken(user, details, trimmedEmail, null)

            val hostService = XdRoots.rootService.hostService
            val fmUser = user.asFMUser(email = trimmedEmail)

            notificationService.invite(
                    hubPrincipalManager.currentPrincipal?.name ?: hostService.name,
                    fmUser,
                    hostService.asFMService(),
                    urlProvider
                            .getInviteURL(passwordRestoreToken.code, hostService.uuid, user.uuid, baseUrl)
                            .toASCIIString())

            return user
        }

        /**
         * A null or empty UUID checks every user. Otherwise that user is excluded, so keeping
         * one's own login is not a conflict. The query covers all XdBaseUser types.
         */
        fun isLoginUsed(login: String, userUUID: String?): Boolean {
            val usersToCheck =
                    if (userUUID.isNullOrEmpty()) {
                        XdBaseUser.all()
                    } else {
                        XdBaseUser.query(XdBaseUser::uuid ne userUUID)
                    }
            return usersToCheck.any(XdBaseUser::login eq login)
        }
    }

    val details by xdChildren0_N(XdBaseUserDetails::user)

    override var profile by xdChild1(XdProfile::user)

    /**
     * Built from the profile's email and jabber contacts.
     */
    override val contacts: XdQuery<XdContact>
        get() = XdContact.queryOf(profile.email, profile.jabber)

    var passwordRestoreToken by xdChild0_1(XdPasswordRestoreToken::user)

    var tryAuthResults by xdChild0_1(XdAuthResults::owner)

    val favoriteProjects by xdLink0_N(XdProject, onDelete = OnDeletePolicy.CLEAR)

    var endUserAgreementConsent by xdChild0_1(XdEndUserAgreementConsent::user)

    var eraseTimestamp by xdDateTimeProp()

    /**
     * A new user processes all of its details, an existing user only the details links added since
     * the last flush, and otherwise nothing is processed. For example, a new user whose one
     * details has an auth setting with two auto-join groups is added to both groups.
     */
    override fun beforeFlush() {
        super.beforeFlush()

        val addedDetails =
                when {
                    isNew -> details
                    hasChanges(XdUser::details) -> getAddedLinks(XdUser::details)
                    else -> null
                }

        addedDetails?.asSequence()
                ?.filter { it.isDefined(XdBaseUserDetails::authSetting) }
                ?.flatMap { it.authSetting.autoJoinGroups.asSequence() }
                ?.forEach { it.addUser(this) }
    }

    fun merge(
        others: Iterable<XdUser>, login: String?, visibleName: String?, email: String?, emailVerified: Boolean?, jabber: String?, banned: Boolean?
    ) {
        // When others is empty the method returns at once, so the login, name, email, jabber and
        // banned overrides are skipped too.
        if (others.none()) {
            return
        }
        // Users sharing this user's uuid are skipped, so a user is never merged into itself.
        others.asSequence().filter { it.uuid != uuid }.forEach { merge(it) }

        if (!login.isNullOrEmpty()) {
            this.login = login
        }

        if (!visibleName.isNullOrEmpty()) {
            this.visibleName = visibleName
        }

        if (!email.isNullOrEmpty()) {
            // emailVerified is passed on as given, including null.
            profile.setEmail(email, emailVerified)
        }

        if (!jabber.isNullOrEmpty()) {
            profile.setJabber(jabber)
        }

        if (banned != null) {
            this.banned = banned
        }
    }

    /**
     * The handlers run while the removed user still exists, and only afterwards is it deleted with
     * this user as the merge target.
     */
    private fun merge(removedUser: XdUser) {
        userMergeHandlers.merge(removedUser, this)
        removedUser.delete(this, XdMergeAction.MERGE)
    }

    fun onProfileBeforeFlush(profile: XdProfile) {
        val newEmail = profile.email
        // the profile had no email before this flush: register the new address as a VCS user name
        if (profile.getOldValue(XdProfile::email) == null && newEmail != null) {
            XdVCSUserName.findOrCreate(this, newEmail.email)
        }
    }

    /**
     * Matches this user's contacts on the exact email string, and only those marked verified.
     */
    fun isVerifiedEmail(email: String): Boolean {
        return query(
                XdEmailContact,
                XdEmailContact::user eq this
                        and (XdEmailContact::email eq email)
                        and (XdEmailContact::verified eq true)
        )
                .any()
    }

    fun acceptEndUserAgreement(remoteAddress: String?): XdEndUserAgreementConsent {
        // An existing consent is reused. Otherwise a new one is created and attached, and accept
        // runs in both cases.
        val consent = endUserAgreementConsent ?: XdEndUserAgreementConsent.new().apply {
            endUserAgreementConsent = this
        }
        consent.accept(remoteAddress)
        return consent
    }

    fun revokeEndUserAgreementConsent() {
        // Does nothing when no consent exists.
        endUserAgreementConsent?.revoke()
    }
}
