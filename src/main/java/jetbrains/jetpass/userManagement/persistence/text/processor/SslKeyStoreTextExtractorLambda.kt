/*
 * Hands only XdKeyStore's name property reference to SelfTextExtractorBuilder's prop.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore

internal val sslKeyStoreTextExtractorLambda: SelfTextExtractorBuilder<XdKeyStore>.() -> Unit = {
    prop(XdKeyStore::name)
}
