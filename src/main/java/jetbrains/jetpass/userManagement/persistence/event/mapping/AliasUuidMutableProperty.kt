/*
 * Mutable property reference over XdHistoryUUID.uuid, which AliasEventMapping pairs with
 * AliasIdFunction; get casts the receiver and returns the stored String.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import kotlin.jvm.internal.MutablePropertyReference1

/**
 * Stands in for XdHistoryUUID::uuid; the setter throws ClassCastException for null and
 * non-String values.
 */
internal object AliasUuidMutableProperty : MutablePropertyReference1() {
    override fun getOwner() = XdHistoryUUID::class

    override val name get() = "uuid"

    override fun getSignature() = "getUuid()Ljava/lang/String;"

    /**
     * A receiver of any other type throws ClassCastException here and in set.
     */
    override fun get(receiver: Any?) = (receiver as XdHistoryUUID).uuid

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdHistoryUUID).uuid = (value as String)
    }
}
