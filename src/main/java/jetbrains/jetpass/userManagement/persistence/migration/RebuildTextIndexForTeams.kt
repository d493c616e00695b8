/*
 * Migration that rebuilds the text index for project teams through HubTextProcessor and changes no
 * entity fields.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.text.processor.HubTextProcessor

class RebuildTextIndexForTeams : MigrationImpl() {
  override fun apply() {
    HubTextProcessor.get().rebuildIndex(XdProjectTeam)
  }
}
