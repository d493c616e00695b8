/*
 * Settings holding a captcha private key, which may be null.
 */
package jetbrains.jetpass.api.settings

interface InternalSettings : Settings {
    val captchaPrivateKey: String?
}
