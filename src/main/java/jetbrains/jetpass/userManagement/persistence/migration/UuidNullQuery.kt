package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Builds a fresh query on each call, matching objects whose uuid is null.
 */
internal object UuidNullQuery : () -> XdQuery<XdUUIDObject> {
    override fun invoke(): XdQuery<XdUUIDObject> = XdUUIDObject.query(XdUUIDObject::uuid eq null)
}
