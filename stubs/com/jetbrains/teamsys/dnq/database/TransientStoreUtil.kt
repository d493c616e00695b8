// Stand-in for the DNQ TransientStoreUtil: only the members this project calls.
package com.jetbrains.teamsys.dnq.database

object TransientStoreUtil {
    /** While set, the unique property and composite key checks of the flush are skipped (migrations). */
    @Volatile
    var postponeUniqueIndexes: Boolean = false
        private set

    @JvmStatic
    fun setPostponeUniqueIndexes(postpone: Boolean) {
        postponeUniqueIndexes = postpone
    }
}
