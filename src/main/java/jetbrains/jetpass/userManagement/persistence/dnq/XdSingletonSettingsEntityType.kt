/*
 * Gives each settings type one instance, created with a UUID and reset defaults when the entity
 * type initialises.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

abstract class XdSingletonSettingsEntityType<XD : XdSettings>(entityType: String) : XdUUIDObjectNaturalEntityType<XD>(entityType) {

    val instance: XD by xdSingleton<XD> {
        initUUID()
        reset()
    }

    override fun initEntityType() {
        instance
    }

    abstract val TYPE: String
}
