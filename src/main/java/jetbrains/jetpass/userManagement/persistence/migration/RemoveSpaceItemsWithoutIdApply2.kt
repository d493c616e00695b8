package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

internal class RemoveSpaceItemsWithoutIdApply2 : Function1<XdResource, Unit> {
  /**
   * Deletes the given resource.
   */
  override operator fun invoke(it: XdResource) = it.delete()
}
