/*
 * Unbound id getter of the API token, used by PermanentTokenEventMapping.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.auth.PermanentToken

val permanentTokenIdGetter = PermanentToken::getId
