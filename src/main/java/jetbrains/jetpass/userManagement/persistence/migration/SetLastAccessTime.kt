/*
 * Copies each user-details record's non-null last access time onto its linked user when the user
 * has none or an earlier one. It walks a list that is loaded once up front, one skip/take page at
 * a time.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class SetLastAccessTime : MigrationImpl() {
    override fun apply() {
        val details = XdBaseUserDetails.query(XdBaseUserDetails::lastAccessTime.ne(null)).toList()
        RefactoringUtil.doUnit("Updated users from %d login info(s)") { skip, take ->
            val pack = details.drop(skip).take(take)
            // copy only when the details are more recent than the user's own time
            pack.asSequence().filter {
                if (it.user.lastAccessTime != null)
                    it.user.lastAccessTime!! < it.lastAccessTime
                else true
            }.forEach {
                it.user.lastAccessTime = it.lastAccessTime
            }
            // Returns the page size rather than the number of users changed, so records that were
            // filtered out are counted as well.
            pack.size
        }
    }
}
