/*
 * Hands six XdService property references to SelfTextExtractorBuilder's prop, one call each, in
 * this order: name, key, applicationName, vendor, version, redirectUri.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val serviceTextExtractorLambda: SelfTextExtractorBuilder<XdService>.() -> Unit = {
    prop(XdService::name)
    prop(XdService::key)
    prop(XdService::applicationName)
    prop(XdService::vendor)
    prop(XdService::version)
    prop(XdService::redirectUri)
}
