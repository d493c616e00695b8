/*
 * An identified dashboard that adds nothing to IdItem's id and aliases.
 */
package jetbrains.jetpass.api.dashboard

import jetbrains.jetpass.api.IdItem

interface Dashboard : IdItem
