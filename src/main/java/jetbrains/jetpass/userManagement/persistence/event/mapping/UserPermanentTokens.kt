/*
 * Function reference returning a User's permanent tokens as an Iterable through
 * getPermanentTokens.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.auth.PermanentToken

val userPermanentTokens: (User) -> Iterable<PermanentToken> = User::getPermanentTokens
