/*
 * Makes resource keys unique within each service. Resources are bucketed by lower-cased key. In
 * any bucket of two or more, the first resource keeps its key and each later one gets key-2, key-3
 * and so on. The counter is carried across the bucket.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.toList

/**
 * Fixes resources having duplicate values in `key` field
 */
class FixBrokenResourceKeyIndex : MigrationImpl() {

  override fun apply() {
    XdService.all().toList().forEach { service ->

      val grouped = hashMapOf<String, MutableList<XdResource>>()
      for (resource in service.resources) {
        grouped
          // group case-insensitively
          .getOrPut(resource.key.toLowerCase()) { mutableListOf() }
          .add(resource)
      }

      grouped.values.forEach { same ->
        if (same.size <= 1) {
          return@forEach
        }

        var uniqueSuffix = 1
        for (currentResource in same.drop(1)) {
          // at least one suffix is needed, so start from increment
          var uniqueKey: String
          do {
            ++uniqueSuffix
            uniqueKey = "${currentResource.key}-$uniqueSuffix"
            // A candidate is skipped while any resource of the service has that exact key; if
            // tasks-2 exists, tasks-3 is tried.
            val conflicting = service.resources.firstOrNull(XdResource::key eq uniqueKey)
          } while (conflicting != null)
          currentResource.key = uniqueKey
        }
      }
    }
  }
}
