/*
 * Registers a resource's name as its only self-extracted text property.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

internal val resourceTextExtractor: SelfTextExtractorBuilder<XdResource>.() -> Unit = {
    prop(XdResource::name)
}
