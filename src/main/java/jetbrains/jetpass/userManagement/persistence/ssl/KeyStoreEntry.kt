/*
 * Pairs a KeyStore.Entry with its alias, which is read through getAlias().
 */
package jetbrains.jetpass.userManagement.persistence.ssl

import java.security.KeyStore

class KeyStoreEntry(private val alias: String, val entry: KeyStore.Entry){
    fun getAlias():String{
        return alias
    }

}
