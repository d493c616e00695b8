package jetbrains.jetpass.userManagement.persistence.migration

/**
 * One step of the database migration. A migration is applied once and recorded by name; a repair
 * migration is applied on every start and never recorded.
 */
interface Migration {
    /**
     * This must stay stable across starts, because an applied migration is recorded under it.
     */
    var name: String
    var isRepairMigration: Boolean
    val shortName: String

    /**
     * Runs inside the migration's transaction.
     */
    fun apply()
}
