/*
 * Maps XdMergeAction to Serializable with an empty body, so invoking it changes nothing on the
 * builder.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import java.io.Serializable

import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction

internal object SerializableEventMapping: (TypeDescriptorBuilder<XdMergeAction, Serializable>) -> Unit {
    override fun invoke(receiver: TypeDescriptorBuilder<XdMergeAction, Serializable>) {}
}
