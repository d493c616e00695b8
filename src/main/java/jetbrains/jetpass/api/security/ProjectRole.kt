/*
 * An identified role grant whose owner is an authority holder or null.
 */
package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.AuthorityHolder

interface ProjectRole : IdItem {
    fun getOwner(): AuthorityHolder?
}
