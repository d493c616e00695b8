/*
 * Base for migrations: name defaults to the runtime class's canonical name, shortName gives the
 * simple name, and toString prints name.
 */
package jetbrains.jetpass.userManagement.persistence.migration

abstract class MigrationImpl : Migration {
    override var name: String = javaClass.canonicalName
    override var isRepairMigration = false

    override val shortName: String
        get() = javaClass.simpleName

    override fun toString(): String {
        return name
    }
}
