/*
 * Defines the write error raised when the email verification and SMTP notification settings
 * conflict, with one factory for each direction of the conflict, each pairing a stable code with a
 * user-facing message.
 */
package jetbrains.jetpass.userManagement.persistence

import jetbrains.jetpass.dao.api.DataWriteException

class EmailVerificationException(code: String, message: String) :
    DataWriteException(code, message) {

    companion object {

        val REQUIRE_VERIFICATION_FAILED_SMTP_DISABLED_CODE =
            "emailVerification-requireVerificationFailed-smtpDisabled"

        val SMTP_DISABLE_FAILED_REQUIRE_VERIFICATION_ENABLED_CODE =
            "emailVerification-enableSmtpFailed-requireVerificationEnabled"

        /**
         * Raised when verification is switched on while SMTP settings are disabled.
         */
        fun smtpSettingsDisabled() = EmailVerificationException(
            REQUIRE_VERIFICATION_FAILED_SMTP_DISABLED_CODE,
            "You cannot enable the email verification as the SMTP settings are disabled, enable it first"
        )

        /**
         * Raised when SMTP is switched off while verification is required.
         */
        fun verificationRequired() = EmailVerificationException(
            SMTP_DISABLE_FAILED_REQUIRE_VERIFICATION_ENABLED_CODE,
            "You cannot disable the SMTP notification as the email verification is enabled in the system settings, disable it first."
        )
    }
}
