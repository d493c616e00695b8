package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID

// Maps stored alias history entries onto the public Alias fields.
internal object AliasEventMapping : Function1<TypeDescriptorBuilder<XdHistoryUUID, out Alias>, Unit> by {
    /**
     * Each pair links a stored property to the Alias accessor; null means no public counterpart.
     */
    it.map(AliasActionMutableProperty, AliasActionFunction)
    it.map(AliasHistoryProperty, null)
    it.map(AliasParentMutableProperty, null)
    /**
     * Stored uuid surfaces as the alias id, not as a uuid field.
     */
    it.map(AliasUuidMutableProperty, AliasIdFunction)
}
