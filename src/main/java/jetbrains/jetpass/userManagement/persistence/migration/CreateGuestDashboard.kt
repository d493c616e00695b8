package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDashboard
import kotlinx.dnq.query.isEmpty

class CreateGuestDashboard : MigrationImpl() {
    /**
     * Gives the guest user an empty dashboard of its own when it has none.
     */
    override fun apply() {
        // Without a guest user nothing is done.
        val guest = XdRoots.guest ?: return
        // A guest that already has any dashboard is left as it is, so running this again changes
        // nothing.
        if (guest.dashboards.isEmpty) {
            XdUserDashboard.getOrCreate(guest, XdDashboard.new("Guest dashboard", guest, "{}"), true)
        }
    }
}
