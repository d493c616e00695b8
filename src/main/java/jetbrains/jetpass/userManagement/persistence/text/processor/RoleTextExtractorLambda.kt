/*
 * Hands XdRole's name, key and description property references, in that order, to
 * SelfTextExtractorBuilder's prop.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

internal val roleTextExtractorLambda: SelfTextExtractorBuilder<XdRole>.() -> Unit = {
    prop(XdRole::name)
    prop(XdRole::key)
    prop(XdRole::description)
}
