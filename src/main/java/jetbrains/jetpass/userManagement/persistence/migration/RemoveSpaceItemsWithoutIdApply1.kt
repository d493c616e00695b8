package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal class RemoveSpaceItemsWithoutIdApply1 : Function0<XdQuery<XdResource>> {
  /**
   * Matches resources whose key is null.
   */
  override operator fun invoke(): XdQuery<XdResource> = XdResource.query(XdResource::key eq null)
}
