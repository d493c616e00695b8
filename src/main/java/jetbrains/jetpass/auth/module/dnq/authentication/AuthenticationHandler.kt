package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials

/**
 * Checks credentials of one kind and gives the matching user details, or null.
 */
interface AuthenticationHandler<D : UserDetails, C : Credentials> {
    @Throws(AuthenticationException::class)
    fun authenticate(credentials: C): D?
}
