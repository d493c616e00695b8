/*
 * Hands XdBaseUserGroup's name and description property references, in that order, to
 * SelfTextExtractorBuilder's prop.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

internal val userGroupTextExtractorLambda: SelfTextExtractorBuilder<XdBaseUserGroup>.() -> Unit = {
    prop(XdBaseUserGroup::name)
    prop(XdBaseUserGroup::description)
}
