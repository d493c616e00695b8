/*
 * Persists a user's profile as a child of the user: avatar, current and pending email, jabber
 * contact and locale. On the first flush it fills any empty avatar, email and jabber slots from
 * the user's details. Every flush that has a user set calls back into the user. The setters
 * compare the requested value with the linked contact or avatar entity, then reuse, update, create
 * or delete that entity. An email change can be held in unverifiedEmail while a verified address
 * stays current.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.authority.profile.DefaultAvatar
import jetbrains.jetpass.api.authority.profile.GRAvatar
import jetbrains.jetpass.api.authority.profile.URLAvatar
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.isDefined
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.spring.SpringUtils
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
private val localeManager by SpringUtils.bean<LocaleContainer>()

class XdProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProfile>("JPUserProfile", SpringStoreContainer) {
        fun new(user: XdUser): XdProfile = new { this.user = user }
    }

    var user: XdUser by xdParent(XdUser::profile)
    var avatar: XdAvatar? by xdLink0_1(XdAvatar, onTargetDelete = CLEAR)

    var email: XdEmailContact? by xdLink0_1(XdEmailContact, onTargetDelete = CLEAR)
    var unverifiedEmail: XdEmailContact? by xdLink0_1(XdEmailContact, onTargetDelete = CLEAR)

    var jabber: XdJabberContact? by xdLink0_1(XdJabberContact, onTargetDelete = CLEAR)
    var _locale: String? by xdStringProp(dbName = "locale")

    var locale: Locale?
        get() {
            // Only the tag string is stored, and it is resolved to a Locale through the container
            // on every read.
            return if (_locale != null) localeManager.fromTag(_locale!!) else null
        }
        set(value) {
            // A null value or blank name clears the locale. Any other tag must be known to the
            // container, and the container's own name for it is stored. An unknown tag throws
            // DataWriteException before the cache is cleared or the field is changed.
            val localeTag = value?.name?.takeIf { it.isNotBlank() }?.let { tag ->
                localeManager.fromTagNullable(tag)?.name
                    ?: throw DataWriteException("A locale [$tag] is not found")
            }
            logger.info { "User ${user.login} language is " + if (localeTag == null) "unset" else "set to: $localeTag" }
            // Cleared on every set, even when the tag is unchanged or unset.
            notificationService.freemarkerRenderer.clearCache()
            _locale = localeTag
        }

    override fun beforeFlush() {
        super.beforeFlush()
        if (isNew) {
            // Only on the first flush, so details added later do not overwrite values the user has
            // since set.
            collectProfileFromDetails(user.details.toList())
            logger.debug { "Profile collected: [email=${email?.email}, jabber=${jabber?.jabber}, avatar=${avatar?.entity?.type}]" }
        }
        // The parent link may not be defined yet, so the user callback runs only once it is.
        if (this.isDefined(XdProfile::user)) {
            user.onProfileBeforeFlush(this)
        }
    }

    private fun collectProfileFromDetails(details: List<XdBaseUserDetails>) {
        if (avatar == null) {
            // The detail's own avatar entity is linked, not copied. setAvatar therefore checks the
            // details before deleting a URL avatar.
            avatar = details.firstOrNull { it.avatar != null }?.avatar
        }
        if (email == null) {
            // Unlike the avatar, email and jabber get new contact entities that copy the first
            // matching detail's address and verified flag.
            val contact = details.asSequence().mapNotNull { it.email }.firstOrNull()
            email = contact?.let {
                XdEmailContact.new(user, it.email).also { ec ->
                    ec.verified = it.verified
                }
            }
        }
        if (jabber == null) {
            val contact = details.asSequence().mapNotNull { it.jabber }.firstOrNull()
            jabber = contact?.let {
                XdJabberContact.new(user, it.jabber).also { jc ->
                    jc.verified = it.verified
                }
            }
        }
    }

    fun setEmail(email: String?, verified: Boolean? = null) {
        val contact = this.email
        // An empty or null address deletes the current contact, and the CLEAR policy then unlinks
        // it from the profile.
        if (email.isNullOrEmpty()) {
            contact?.delete()
        } else {
            // Same address: only the verified flag can change, and a null argument leaves it
            // unchanged.
            if (contact?.email == email) {
                if (verified != null) {
                    contact.verified = verified
                }
            } else {
                // The new address counts as verified when the caller says so or when the user
                // already has it verified. Example: the current address a@x is verified, b@x is
                // set with verified null, and verification is required. Then b@x goes to
                // unverifiedEmail and a@x stays current. In every other case the current contact
                // is overwritten.
                val newEmailIsVerified = verified == true || user.isVerifiedEmail(email)
                // A verified address is kept until the new one is confirmed
                if (this.email?.verified == true && !newEmailIsVerified && XdPublicSettings.instance.emailVerificationRequired) {
                    setUnverifiedEmail(email)
                } else {
                    setEmailWithoutVerification(email, newEmailIsVerified)
                }
            }
        }
    }

    fun setEmailWithoutVerification(email: String, verified: Boolean): XdEmailContact {
        // An existing contact entity is overwritten in place. Its verification code is cleared, so
        // no code from the previous address remains on it.
        val contact = this.email ?: XdEmailContact.new(user, email).also { this.email = it }
        contact.verificationCode = null
        contact.email = email
        contact.verified = verified
        return contact
    }

    fun isEmailVerificationMessageSent(): Boolean {
        // True when either contact has a verification code, with the current contact checked
        // first.
        return (email?.verificationCode ?: unverifiedEmail?.verificationCode) != null
    }

    private fun setUnverifiedEmail(email: String) {
        val unverified = this.unverifiedEmail
        if (unverified == null) {
            this.unverifiedEmail = XdEmailContact.new(user, email)
        } else {
            // Reusing the pending contact drops any code sent for the previous pending address.
            unverified.verificationCode = null
            unverified.email = email
        }
    }

    fun setJabber(jabber: String?, verified: Boolean? = null) {
        val contact = this.jabber
        if (jabber.isNullOrEmpty()) {
            contact?.delete()
        } else {
            if (contact == null) {
                this.jabber = XdJabberContact.new(user, jabber).apply {
                    // A new contact keeps its default verified flag when the argument is null.
                    if (verified != null) {
                        this.verified = verified
                    }
                }
            } else {
                if (contact.jabber == jabber) {
                    if (verified != null) {
                        contact.verified = verified
                    }
                } else {
                    contact.jabber = jabber
                    // A changed address is treated as unverified unless the caller passes true.
                    contact.verified = verified ?: false
                }
            }
        }
    }

    fun setAvatar(avatar: Avatar?) {
        val currentAvatar = this.avatar
        // DefaultAvatar means no avatar. GRAvatar reuses a current gravatar or creates one. A
        // URLAvatar with an empty URL keeps the current avatar. Any other avatar type also keeps
        // the current one.
        val newAvatar = when (avatar) {
            is DefaultAvatar -> null
            is GRAvatar -> {
                val gravatar = currentAvatar as? XdGravatar
                gravatar ?: XdGravatar.new(this)
            }
            is URLAvatar -> {
                var url = avatar.avatarUrl
                when {
                    url.isNullOrEmpty() -> currentAvatar
                    else -> {
                        // A non-null file means the URL was a data URI and becomes a stored data
                        // avatar. A null result sends the URL to the branch below, which reuses a
                        // detail's avatar with the same URL before creating a URL avatar.
                        val file = url.fromDataURI(false)
                        if (file == null) {
                            user.details.asSequence()
                                .mapNotNull { it.avatar }
                                .firstOrNull { it.getAvatarURL(null, null) == url }
                            ?: XdURLAvatar.new(user, url)
                        } else {
                            XdDataAvatar.new(user, file)
                        }
                    }
                }
            }
            else -> currentAvatar
        }
        // When the resolved avatar equals the current one, nothing is deleted or relinked, for
        // example on a repeated GRAvatar request.
        if (newAvatar != currentAvatar) {
            // URL avatars may still be referenced by user details
            if (currentAvatar is XdURLAvatar) {
                if (user.details.asSequence().none { it.avatar == currentAvatar }) {
                    currentAvatar.delete()
                }
            } else {
                // Any other previous avatar is deleted when replaced, including a gravatar
                // replaced by DefaultAvatar.
                currentAvatar?.delete()
            }
            this.avatar = newAvatar
        }
    }
}
