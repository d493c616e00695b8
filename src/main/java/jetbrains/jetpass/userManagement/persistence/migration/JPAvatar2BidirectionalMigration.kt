/*
 * Migration that gives each avatar with no user link the user of its aggregation parent, the user
 * details that own it. Avatars with no such parent are logged and deleted. doUnit gets a format
 * string for the count and milliseconds, the query of avatars and the per-avatar action.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import mu.KLogging

class JPAvatar2BidirectionalMigration : MigrationImpl() {

    companion object : KLogging()

    override fun apply() {

        doUnit(
                "Updated %d avatar(s) in %dms",
                {
                    // Only avatars whose user is still null are picked, so avatars that are
                    // already linked stay as they are.
                    XdAvatar.query(XdAvatar::user eq null)
                },
                { avatar ->
                    val details = AggregationAssociationSemantics.getParent(avatar.entity)?.toXd<XdBaseUserDetails>()
                    if (details == null) {
                        logger.warn("Invalid avatar (will be removed): ${avatar.getAvatarURL(null, null)}")
                        avatar.delete()
                    } else {
                        avatar.user = details.user
                    }
                }
        )

    }

}
