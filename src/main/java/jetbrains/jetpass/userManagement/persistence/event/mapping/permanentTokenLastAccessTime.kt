/*
 * Stored token last-access-time property, which PermanentTokenEventMapping maps with a null
 * getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

val permanentTokenLastAccessTime = XdPermanentToken::lastAccessTime
