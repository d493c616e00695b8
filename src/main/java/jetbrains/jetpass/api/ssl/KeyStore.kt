/*
 * An identified key store, adding no members to IdItem.
 */
package jetbrains.jetpass.api.ssl

import jetbrains.jetpass.api.IdItem

interface KeyStore : IdItem
