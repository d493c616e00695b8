/*
 * A permanent token, identified by its id, with the services it covers.
 */
package jetbrains.jetpass.api.authority.auth

import jetbrains.jetpass.api.Service

interface PermanentToken {
    fun getId(): String?
    fun getScope(): Iterable<Service>
}
