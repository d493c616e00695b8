/*
 * Registers XdFile's content, mime type and name properties against the IdItem type, and skips the
 * UUID object mapping.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile

internal object IdItemEventMapping : (TypeDescriptorBuilder<XdFile, out IdItem>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdFile, out IdItem>) {
        // Null is passed in place of an IdItem getter for each of these three properties.
        builder.map(IdItemContentProperty, null)
        builder.map(IdItemMimeTypeProperty, null)
        builder.map(IdItemNameProperty, null)
    }
}
