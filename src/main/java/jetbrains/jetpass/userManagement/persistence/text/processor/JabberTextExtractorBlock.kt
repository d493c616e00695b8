/*
 * Configures a link extractor from Jabber contacts to base users, with the contact's jabber value
 * as its only property.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

internal val jabberTextExtractor: LinkTextExtractorBuilder<XdJabberContact, XdBaseUser>.() -> Unit = {
    sources = jabberSources
    target = jabberTarget
    prop(XdJabberContact::jabber)
}
