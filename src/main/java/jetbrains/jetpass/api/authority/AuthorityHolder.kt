/*
 * An identified object that owns project roles, read as a collection.
 */
package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.security.ProjectRole

interface AuthorityHolder : IdItem {
    val projectRoles: Iterable<ProjectRole>
}
