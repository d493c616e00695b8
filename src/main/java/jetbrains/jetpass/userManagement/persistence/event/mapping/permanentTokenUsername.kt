/*
 * Stored token username property, which PermanentTokenEventMapping maps with a null getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

val permanentTokenUsername = XdPermanentToken::username
