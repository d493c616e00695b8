/*
 * Singleton settings entity holding session and remember-me intervals, a hash anonymization flag
 * and captcha key strings.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp

class XdInternalSettings(entity: Entity) : XdSettings(entity, TYPE) {

    companion object : XdSingletonSettingsEntityType<XdInternalSettings>("ApplicationInternalSettings") {
        override val TYPE: String = "internal"
        val SESSION_PERIOD = 3600
        val REMEMBER_PERIOD = 7776000
    }

    var sessionInterval by xdIntProp()

    var rememberMeInterval by xdIntProp()

    var hashAnonymization by xdBooleanProp()

    var captchaPublicKey by xdStringProp()

    var captchaSecretKey by xdStringProp()

    /**
     * Restores both intervals to the companion defaults, 3600 and 7776000, and leaves the flag and
     * the captcha keys unchanged.
     */
    override fun reset() {
        sessionInterval = SESSION_PERIOD
        rememberMeInterval = REMEMBER_PERIOD
        // DO NOT RESET hashAnonymization !
    }
}
