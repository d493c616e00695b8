/*
 * Credentials holding a non-null username and password for password login.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.module.Credentials

class UsernamePasswordCredentials(val username: String, val password: String) : Credentials
