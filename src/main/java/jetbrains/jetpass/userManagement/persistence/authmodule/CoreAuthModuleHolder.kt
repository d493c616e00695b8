package jetbrains.jetpass.userManagement.persistence.authmodule

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import org.springframework.stereotype.Component

/**
 * Holds the built-in login/password auth module, which new login and email user details are bound
 * to, and the password strength policy of that module.
 */
@Component("coreAuthModuleHolder")
class CoreAuthModuleHolder {
    /**
     * Set by the code that creates the built-in module; reading it before then throws.
     */
    lateinit var coreAuthModule: XdAuthModule

    /**
     * The zxcvbn score (1 to 4) a new password must reach; 0 turns the check off.
     */
    var passwordStrengthPolicy: Int = 0
}
