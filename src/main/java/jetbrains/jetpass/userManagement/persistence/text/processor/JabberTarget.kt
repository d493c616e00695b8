package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

/**
 * The user a Jabber contact's text is indexed under: the owner of its details, else its own user.
 */
internal val jabberTarget: (XdJabberContact) -> XdBaseUser = { it.details?.user ?: it.user }
