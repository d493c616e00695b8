/*
 * Uses the live entity, or the pre-change snapshot when the change is a removal, and wraps it as
 * the requested XdEntity type.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

fun <XD : XdEntity> TransientEntityChange.getTarget() : XD = (if (changeType != EntityChangeType.REMOVE) transientEntity else snapshotEntity).toXd()
