/*
 * Migration that gives users lacking a creation time the fixed UTC time in creationDate, selecting
 * them by query and setting created on them in the update lambda.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class SetCreationTimeToAllUsers : MigrationImpl() {
    var creationDate = DateTime(2015, 1, 30, 12, 0, 0, 0, DateTimeZone.UTC)

    override fun apply() {
        doUnit("Updated %d User(s)", {
            // Only users whose created is null are selected, so existing creation times are kept.
            XdBaseUser.query(XdBaseUser::created eq null)
        }) {
            it.created = creationDate
        }
    }
}
