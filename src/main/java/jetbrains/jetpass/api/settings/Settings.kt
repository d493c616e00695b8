/*
 * Base of the settings types, adding no members to IdItem.
 */
package jetbrains.jetpass.api.settings

import jetbrains.jetpass.api.IdItem

interface Settings : IdItem
