package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * The Jabber contacts of a user, the sources whose text feeds the user.
 */
internal val jabberSources: (XdBaseUser) -> XdQuery<XdJabberContact> = { xdUser ->
    XdJabberContact.query(XdJabberContact::user eq xdUser)
}
