/*
 * For every group whose name differs from its resource key, this sets the resource key and name to
 * the group name and logs each rename through RefactoringUtil.doUnit.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.asSequence
import mu.KLogging

/**
 * Fix resource keys in group resources according to names
 */
class FixGroupResourceNames : MigrationImpl() {
  override fun apply() {
    RefactoringUtil.doUnit(
      {
        XdBaseUserGroup.all()
          .asSequence()
          .filter { it.name != it.resource.key }
          .asIterable()
      },
      {
        // This is read before the changes, so the log shows both the old and the new presentation.
        val presentationBefore = it.resource.presentation

        it.resource.key = it.name
        it.resource.name = it.name

        logger.info { "Renamed resource: $presentationBefore -> ${it.resource.presentation}"}
      },
      "Fixed %s group resources with wrong keys"
    )
  }

  companion object : KLogging()
}
