/*
 * Settings type for client certificate auth, adding nothing to Settings.
 */
package jetbrains.jetpass.api.settings

interface ClientCertAuthSettings : Settings
