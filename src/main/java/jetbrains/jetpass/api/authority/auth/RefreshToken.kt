/*
 * A refresh token exposing the services that form its scope.
 */
package jetbrains.jetpass.api.authority.auth

import jetbrains.jetpass.api.Service

interface RefreshToken {
    fun getScope(): Iterable<Service>
}
