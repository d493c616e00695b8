/*
 * Deletes every resource whose key is null. ResourcesWithoutKey selects them and DeleteResource
 * removes each one, and both are handed to doUnit, which reports the count and the milliseconds.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Deletes the resources (formerly space items) that have no key.
 */
class RemoveSpaceItemsWithoutId : MigrationImpl() {
    override fun apply() {
        doUnit("Removed %d resource(s) without key in %dms", ResourcesWithoutKey(), DeleteResource())
    }
}

internal class ResourcesWithoutKey : Function0<XdQuery<XdResource>> {
  override operator fun invoke(): XdQuery<XdResource> = XdResource.query(XdResource::key eq null)
}

internal class DeleteResource : Function1<XdResource, Unit> {
  /**
   * A deleted resource drops out of the key-is-null query, so it is not selected again.
   */
  override operator fun invoke(resource: XdResource) = resource.delete()
}
