/*
 * Mutable property reference over XdHistoryUUID.action, which AliasEventMapping pairs with
 * AliasActionFunction; get and set cast the untyped receiver, so any other receiver throws
 * ClassCastException.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import kotlin.jvm.internal.MutablePropertyReference1

internal object AliasActionMutableProperty : MutablePropertyReference1() {
    override fun getOwner() = XdHistoryUUID::class

    override val name get() = "action"

    override fun getSignature() = "getAction()Ljetbrains/jetpass/userManagement/persistence/dnq/XdMergeAction;"

    override fun get(receiver: Any?) = (receiver as XdHistoryUUID).action

    /**
     * The value is cast to XdMergeAction before assignment, so null or another type fails and
     * nothing is written.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdHistoryUUID).action = (value as XdMergeAction)
    }
}
