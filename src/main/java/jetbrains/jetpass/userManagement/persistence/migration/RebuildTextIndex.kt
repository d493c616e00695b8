package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.text.processor.HubTextProcessor

class RebuildTextIndex : MigrationImpl() {
  /**
   * Rebuilds the text index of every indexed entity type in one call.
   */
  override fun apply() {
    // This is one call with no per-entity unit, so nothing is counted or logged here.
    HubTextProcessor.get().rebuildIndex()
  }
}
