/*
 * Function reference returning a User's permanent tokens, the same getter as userPermanentTokens.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.auth.PermanentToken

val userPermanentTokensAlt: (User) -> Iterable<PermanentToken> = User::getPermanentTokens
