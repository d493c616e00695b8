/*
 * Checks candidate passwords against a configured zxcvbn strength threshold, and hashes passwords
 * with a salt. checkPasswordStrength reads the threshold from the bean-injected holder and scores
 * the password through measure, using the user's own names as extra dictionary words. Below the
 * threshold it throws WeakPasswordException; hash and generateSaltDefault stand apart from that
 * path.
 */
package jetbrains.jetpass.userManagement.persistence.password

import com.nulabinc.zxcvbn.Zxcvbn

import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.jetpass.core.security.SecureRandomSingleton
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

import org.apache.commons.lang.RandomStringUtils

object PasswordHashier {

    private val coreAuthModuleHolder: CoreAuthModuleHolder by bean()

    @Throws(WeakPasswordException::class)
    fun checkPasswordStrength(plainPassword: String, user: XdBaseUser?) {
        val referenceScore = coreAuthModuleHolder.passwordStrengthPolicy
        // A policy of zero or less turns the check off, so measure is never run.
        if (referenceScore > 0) {
            val strength = measure(plainPassword, user)
            if (strength.score < referenceScore) {
                throw WeakPasswordException(referenceScore, strength)
            }
        }
    }

    /**
     * The user's names and any extra usernames are merged, deduplicated and passed to zxcvbn as
     * user inputs, so a password resembling them scores lower; a null user adds none.
     */
    fun measure(plainPassword: String, user: XdBaseUser?, usernames: List<String> = emptyList()) =
            Zxcvbn().measure(plainPassword, (user?.sanitizedNames?.toList().orEmpty() + usernames).distinct())

    private val XdBaseUser.sanitizedNames
        get() = sequenceOf(login, profile?.email?.email, visibleName).filterNotNull()

    /**
     * Generates random string used to hash user password.
     *
     * @return random 42-symbols alphanum string
     */
    fun generateSaltDefault(): String = RandomStringUtils.random(
        42, 0, 0,
        true, true, null, SecureRandomSingleton.get()
    )

    fun hash(plainPassword: String?, salt: String?, md5: Boolean): String {
        if (plainPassword.isNullOrEmpty()) {
            throw IllegalArgumentException("Password should not be empty")
        }

        // For MD5 the salt goes before the password and for SHA-256 after it: password "pw" with
        // salt "s" hashes "spw" or "pws", and a null salt adds nothing.
        val plainWithSalt = if (md5)
            (salt ?: "") + plainPassword
        else
            plainPassword + (salt ?: "")

        return if (md5) {
            MessageDigestUtil.MD5(plainWithSalt)
        } else {
            MessageDigestUtil.sha256(plainWithSalt)
        }
    }
}
