/*
 * Deletes default roles that have no key, then makes default role keys and names unique within
 * each service. Each service's roles are bucketed by lower-cased key and by lower-cased name. In
 * any bucket of two or more, the first role keeps its value and each later one gets an increasing
 * suffix, which is checked against the service's roles until no exact match remains. Both
 * bucketings are built before any rename, so name clashes are found on the original names.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

/**
 * Fixes default roles having `null` values in `key` field and duplicate values in `key` and `name` fields
 */
class FixBrokenDefaultRoleKeyAndNameIndex : MigrationImpl() {

  override fun apply() {
    deleteBrokenDefaultRoles()

    XdService.all().toList().forEach { service ->

      val keyGrouped = hashMapOf<String, MutableList<XdDefaultRole>>()
      val nameGrouped = hashMapOf<String, MutableList<XdDefaultRole>>()
      for (role in service.defaultRoles) {
        keyGrouped
          // group case-insensitively
          .getOrPut(role.key.toLowerCase()) { mutableListOf() }
          .add(role)
        nameGrouped
          // group case-insensitively
          .getOrPut(role.name.toLowerCase()) { mutableListOf() }
          .add(role)
      }

      keyGrouped.values.forEach { same ->
        if (same.size <= 1) {
          return@forEach
        }

        // One counter serves the whole bucket, so later duplicates continue from the last suffix
        // taken: keys Admin, admin and ADMIN become Admin, admin-2 and ADMIN-3.
        var uniqueSuffix = 1
        for (currentRole in same.drop(1)) {
          // at least one suffix is needed, so start from increment
          var uniqueKey: String
          do {
            ++uniqueSuffix
            uniqueKey = "${currentRole.key}-$uniqueSuffix"
            val conflicting = service.defaultRoles.firstOrNull(XdDefaultRole::key eq uniqueKey)
          } while (conflicting != null)
          currentRole.key = uniqueKey
        }
      }

      nameGrouped.values.forEach { same ->
        if (same.size <= 1) {
          return@forEach
        }

        var uniqueSuffix = 1
        for (currentRole in same.drop(1)) {
          // at least one suffix is needed, so start from increment
          var uniqueName: String
          do {
            ++uniqueSuffix
            // Names get a space instead of a hyphen, for example Developer 2.
            uniqueName = "${currentRole.name} $uniqueSuffix"
            val conflicting = service.defaultRoles.firstOrNull(XdDefaultRole::name eq uniqueName)
          } while (conflicting != null)
          currentRole.name = uniqueName
        }
      }
    }
  }

  fun deleteBrokenDefaultRoles() {
    val rolesToDelete =
      XdService.all().flatMapDistinct(XdService::defaultRoles)
        .query(XdDefaultRole::key eq null)
        .toList()
    if (rolesToDelete.any()) {
      rolesToDelete.forEach { it.delete() }
      // The flush runs only when something was deleted, so the deletions are written out before
      // apply goes on to group the remaining roles.
      DnqUtils.getCurrentTransientSession().flush()
    }
  }
}
