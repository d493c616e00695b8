/*
 * An identified feature type that adds nothing to IdItem.
 */
package jetbrains.jetpass.api.feature

import jetbrains.jetpass.api.IdItem

interface ScopedFeature : IdItem
