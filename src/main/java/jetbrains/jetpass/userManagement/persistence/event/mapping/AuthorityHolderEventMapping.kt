/*
 * Mapping block for authority holders: it calls mapUUIDObject first, then pairs the stored roles
 * with the API projectRoles accessor; the out projections accept subtypes.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder

internal object AuthorityHolderEventMapping : Function1<TypeDescriptorBuilder<out XdAuthorityHolder, out AuthorityHolder>, Unit> by {
    it.mapUUIDObject()
    it.map(AuthorityHolderRolesProperty, AuthorityHolderProjectRolesFunction)
}
