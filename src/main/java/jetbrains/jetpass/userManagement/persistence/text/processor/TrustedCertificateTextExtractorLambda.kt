/*
 * Hands only XdCertificate's name property reference to SelfTextExtractorBuilder's prop, in a
 * single call.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate

internal val trustedCertificateTextExtractorLambda: SelfTextExtractorBuilder<XdCertificate>.() -> Unit = {
    prop(XdCertificate::name)
}
