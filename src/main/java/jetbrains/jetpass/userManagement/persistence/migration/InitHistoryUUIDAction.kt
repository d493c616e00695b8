/*
 * Sets the MERGE action on each history UUID record whose action is null, using doUnit with a
 * progress message that reports a count.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

class InitHistoryUUIDAction : MigrationImpl() {
	override fun apply() {
		doUnit("Processed %d unit(s)",
			{
				XdHistoryUUID.query(XdHistoryUUID::action eq null)
			},
			{ uuid ->
				uuid.action = XdMergeAction.MERGE
			}
		)
	}
}
