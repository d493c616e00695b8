/*
 * Stored token secret hash property, mapped with a null getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

val permanentTokenSecretHash = XdPermanentToken::secretHash
