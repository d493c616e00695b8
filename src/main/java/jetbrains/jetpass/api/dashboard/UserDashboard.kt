/*
 * An identified entry pointing to a dashboard, which may be null.
 */
package jetbrains.jetpass.api.dashboard

import jetbrains.jetpass.api.IdItem

interface UserDashboard : IdItem {
    fun getDashboard(): Dashboard?
}
