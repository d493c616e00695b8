/*
 * Registers a project's key, name and description as text extracted from the project itself.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

internal val projectTextExtractor: SelfTextExtractorBuilder<XdProject>.() -> Unit = {
    prop(XdProject::key)
    prop(XdProject::name)
    prop(XdProject::description)
}
