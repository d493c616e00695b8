/*
 * Read-only property reference over XdHistoryUUID.history, which AliasEventMapping maps with no
 * API accessor; get throws ClassCastException for a receiver that is not an XdHistoryUUID.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import kotlin.jvm.internal.PropertyReference1

internal object AliasHistoryProperty : PropertyReference1() {
    override fun getOwner() = XdHistoryUUID::class

    override val name get() = "history"

    override fun getSignature() = "getHistory()Lkotlinx/dnq/query/XdMutableQuery;"

    override fun get(receiver: Any?) = (receiver as XdHistoryUUID).history
}
