/*
 * An external auth module that also holds an OAuth 2 client secret.
 */
package jetbrains.jetpass.auth.module.rest.client.api

interface ExternalOAuth2Module : ExternalAuthModule {
    fun getClientSecret(): String?
}
