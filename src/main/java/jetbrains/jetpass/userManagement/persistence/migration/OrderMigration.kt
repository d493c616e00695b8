/*
 * Migration named "order" whose apply does nothing, so running it changes no data.
 */
package jetbrains.jetpass.userManagement.persistence.migration

class OrderMigration : MigrationImpl() {
  override var name: String = "order"
  override fun apply() {
  }
}
