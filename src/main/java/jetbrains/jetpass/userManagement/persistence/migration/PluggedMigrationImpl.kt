/*
 * Plugged migration base whose lateinit previousMigration must be assigned before it is read.
 */
package jetbrains.jetpass.userManagement.persistence.migration

abstract class PluggedMigrationImpl : MigrationImpl(), PluggedMigration {
  override lateinit var previousMigration: MigrationImpl
}
