package jetbrains.jetpass.userManagement.persistence.migration

/**
 * A migration that runs right after previousMigration.
 */
interface PluggedMigration : Migration {
    /**
     * This must already have run when this migration runs.
     */
    val previousMigration: Migration
}
