/*
 * An auth module that can create users and names an external server URL.
 */
package jetbrains.jetpass.auth.module.rest.client.api

import jetbrains.jetpass.api.authority.module.UserCreationAuthModule

interface ExternalAuthModule : UserCreationAuthModule {
    fun getServerUrl(): String?
}
