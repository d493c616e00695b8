/*
 * An identified metrics object that adds nothing to IdItem.
 */
package jetbrains.jetpass.api.metrics

import jetbrains.jetpass.api.IdItem

interface Metrics : IdItem
