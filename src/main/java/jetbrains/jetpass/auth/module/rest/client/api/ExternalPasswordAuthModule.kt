/*
 * An external password module with a key store and a change-password URI.
 */
package jetbrains.jetpass.auth.module.rest.client.api

import jetbrains.jetpass.api.ssl.KeyStore

interface ExternalPasswordAuthModule : ExternalAuthModule {
    fun getKeyStore(): KeyStore?
    fun getChangePasswordUri(): String?
}
