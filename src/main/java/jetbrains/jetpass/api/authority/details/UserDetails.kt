/*
 * Identified user details linked to an auth module, which may be null.
 */
package jetbrains.jetpass.api.authority.details

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.module.AuthModule

interface UserDetails : IdItem {
    fun getAuthModule(): AuthModule?
}
