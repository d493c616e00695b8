/*
 * Base for plugged login migrations; previousMigration returns previous, which must be assigned
 * first or the read throws.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.XdEntityType

abstract class PluggedLoginMigration<XD : XdBaseUserDetails>(entityType: XdEntityType<out XD>) :
  LoginMigration<XD>(entityType), PluggedMigration {
  lateinit var previous: Migration

  override val previousMigration: Migration
    get() = previous
}
