/*
 * Configures the event descriptor for permanent tokens: the id is mapped by name to the API
 * getter, and three stored properties are each registered with a null getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

object PermanentTokenEventMapping : (TypeDescriptorBuilder<XdPermanentToken, PermanentToken>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdPermanentToken, PermanentToken>) {
        with(builder) {
            map("id", permanentTokenIdGetter)
            map(permanentTokenSecretHash, null)
            map(permanentTokenUsername, null)
            map(permanentTokenLastAccessTime, null)
        }
    }
}
