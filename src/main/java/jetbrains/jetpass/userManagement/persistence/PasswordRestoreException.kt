/*
 * Defines a validation exception for password restoration, with four static factories that each
 * pair a fixed machine-readable code with a user-facing message; @JvmStatic lets Java callers call
 * them without going through Companion.
 */
package jetbrains.jetpass.userManagement.persistence

class PasswordRestoreException(
  code: String,
  message: String
) : HubConstraintValidationException(code, message) {

  companion object {

    @JvmStatic fun passwordNotChanged() =
      PasswordRestoreException("restore-password-not-changed", "The new password is the same as the current one. Please change it")

    @JvmStatic fun emailNotFound() =
      PasswordRestoreException("restore-password-email-not-found", "No account with this email was found")

    @JvmStatic fun invalidCode() =
      PasswordRestoreException("restore-password-invalid-code", "Password restore code is not valid")

    @JvmStatic fun expired() =
      PasswordRestoreException("restore-password-expired", "Password restore request has expired")

  }
}
