/*
 * Holds XdKeyStore's password property, which KeyStoreEventMapping registers with a null getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore

internal val KeyStorePasswordProperty = XdKeyStore::password
