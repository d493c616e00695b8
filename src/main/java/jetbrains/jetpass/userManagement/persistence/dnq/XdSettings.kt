/*
 * Base for application-settings entities stored as "ApplicationSettings", presented as type plus
 * UUID, with a subclass-defined reset.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

abstract class XdSettings(entity: Entity, val type: String) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdSettings>("ApplicationSettings")

    override val presentation: String get() = "$type[$uuid]"
    abstract fun reset();
}
