/*
 * Stores the singleton public settings: a locale tag, display flags, an optional logo, a login
 * message, a required end-user agreement and an email-verification switch. The locale is kept as a
 * raw tag and read back through the bean-provided locale manager, which also normalizes tags on
 * write.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.spring.bean
import kotlinx.dnq.util.isDefined
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import mu.KotlinLogging

class XdPublicSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdSingletonSettingsEntityType<XdPublicSettings>("ApplicationPublicSettings") {
        /**
         * Runs body with the address only when verification is required, the user is not an admin,
         * and their profile has an email that is not yet verified; otherwise nothing happens.
         */
        fun whenRequiredEmailNotVerified(user: XdBaseUser, body: (email: String) -> Unit) {
            if (instance.emailVerificationRequired && !user.isAdmin()) {
                val email = user.profile?.email
                if (email != null && !email.verified) {
                    body(email.email)
                }
            }
        }

        override val TYPE = "public"
    }

    var _locale by xdStringProp(dbName = "locale")

    var locale: Locale
        get() = localeManager.fromTag(_locale)
        set(value) {
            val name = value.name
            // A null or empty name is logged and ignored, so the stored tag stays unchanged.
            if (name.isNullOrEmpty()) {
                logger.error { "Can't change locale - name is empty" }
                return
            }
            // Normalize the tag through the locale manager before storing it
            val loc = localeManager.fromTag(name).name
            logger.info { "Language is set to: $loc" }
            // The renderer cache is cleared so templates rendered under the previous language are
            // not reused.
            notificationService.freemarkerRenderer.clearCache()
            _locale = loc
        }

    var hubMottoHidden by xdBooleanProp()
    var companyLogo by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
    var loginMessage by xdBlobStringProp()

    var endUserAgreement: XdEndUserAgreement by xdLink1(XdEndUserAgreement, onDelete = OnDeletePolicy.CASCADE)
    var emailVerificationRequired by xdBooleanProp()

    override fun beforeFlush() {
        super.beforeFlush()
        // The agreement link is required, so a new agreement is created if none is set when the
        // entity is flushed.
        if (!isDefined(XdPublicSettings::endUserAgreement)) {
            endUserAgreement = XdEndUserAgreement.new()
        }
    }

    /**
     * The end-user agreement is left as it is.
     */
    override fun reset() {
        _locale = null
        hubMottoHidden = false
        companyLogo = null
        loginMessage = null
        emailVerificationRequired = false
    }
}

private val localeManager: LocaleContainer by bean()

private val logger = KotlinLogging.logger { }
