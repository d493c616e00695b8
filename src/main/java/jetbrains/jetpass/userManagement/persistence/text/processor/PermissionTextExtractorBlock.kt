/*
 * Registers four permission fields (name, description, entity type and operation type) as text
 * extracted from the permission itself.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission

internal val permissionTextExtractor: SelfTextExtractorBuilder<XdPermission>.() -> Unit = {
    prop(XdPermission::name)
    prop(XdPermission::description)
    prop(XdPermission::entityType)
    prop(XdPermission::operationType)
}
