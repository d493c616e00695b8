package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.module.Credentials

/**
 * Credentials carried by an HTTP request, bound to the stored entity of the auth module they are
 * meant for.
 */
class ServletRequestCredentials(val authSettingModule: Any?) : Credentials
