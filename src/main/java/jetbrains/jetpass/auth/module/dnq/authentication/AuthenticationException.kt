/*
 * Checked exception for failed authentication; both message and cause are optional.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

open class AuthenticationException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
