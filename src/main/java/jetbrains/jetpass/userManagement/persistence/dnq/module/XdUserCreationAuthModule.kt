/*
 * Base entity for auth modules that persist a createNewUsers flag, which init turns on after the
 * parent's own initialisation has run.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdBooleanProp

abstract class XdUserCreationAuthModule(entity: Entity) : XdAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUserCreationAuthModule>()

    var createNewUsers by xdBooleanProp()

    override fun init(name: String?) {
        super.init(name)
        createNewUsers = true
    }
}
