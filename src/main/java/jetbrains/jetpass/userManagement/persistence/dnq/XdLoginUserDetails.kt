/*
 * Password-based user details identified by a login string, stored under the entity type name
 * JPUsernamePasswordDetails and created through the companion's new factory.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.xdRequiredStringProp

class XdLoginUserDetails(entity: Entity) : XdPasswordUserDetails(entity) {
    var login: String by xdRequiredStringProp()

    companion object : XdUUIDObjectNaturalEntityType<XdLoginUserDetails>("JPUsernamePasswordDetails") {

        fun new(login: String?, password: String?, authModule: XdAuthModule?): XdLoginUserDetails {
            return new {
                init(authModule, null, false)
                // A null login or password is simply not assigned; a given password is
                // strength-checked, salted and hashed by setPlainPassword.
                login?.let { this.login = it }
                password?.let { setPlainPassword(it) }
            }
        }
    }

}
