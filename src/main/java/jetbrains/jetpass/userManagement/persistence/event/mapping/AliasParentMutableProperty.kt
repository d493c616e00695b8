/*
 * Mutable property reference over XdHistoryUUID.parent, which AliasEventMapping registers with no
 * API accessor; owner, name and JVM descriptor identify the referenced getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlin.jvm.internal.MutablePropertyReference1

/**
 * Stands in for XdHistoryUUID::parent; a null or non-XdUUIDObject value throws
 * ClassCastException.
 */
internal object AliasParentMutableProperty : MutablePropertyReference1() {
    override fun getOwner() = XdHistoryUUID::class

    override val name get() = "parent"

    override fun getSignature() = "getParent()Ljetbrains/jetpass/userManagement/persistence/dnq/XdUUIDObject;"

    /**
     * A receiver that is not an XdHistoryUUID throws ClassCastException here, as it does in the
     * setter.
     */
    override fun get(receiver: Any?) = (receiver as XdHistoryUUID).parent

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdHistoryUUID).parent = (value as XdUUIDObject)
    }
}
