/*
 * Holds a key store's bytes and its password, both as strings.
 */
package jetbrains.jetpass.pojo.api.ssl

import jetbrains.jetpass.api.ssl.KeyStoreData

class KeyStoreDataImpl(override val bytes: String, override val password: String) : KeyStoreData
