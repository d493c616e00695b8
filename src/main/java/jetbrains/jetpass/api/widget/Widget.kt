/*
 * An identified widget on a dashboard, which may be null, with an xXHash string.
 */
package jetbrains.jetpass.api.widget

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.dashboard.Dashboard

interface Widget : IdItem {
    val dashboard: Dashboard?
    val xXHash: String?
}
