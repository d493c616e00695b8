/*
 * An identified resource type adding nothing to IdItem's id and aliases.
 */
package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem

interface Resource : IdItem
