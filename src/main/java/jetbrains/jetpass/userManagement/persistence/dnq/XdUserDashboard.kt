/*
 * Each entity links one user to one dashboard, with an optional favorite flag and a position in
 * that user's dashboard list. The companion can create a link unconditionally, or reuse the link
 * that already exists for a user and dashboard pair. It can also renumber all of a user's links
 * into consecutive ordinals. Deleting the user deletes the user's links.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toMutableList
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableBooleanProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredIntProp

class XdUserDashboard(entity: Entity) : XdUUIDObject(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdUserDashboard>("JPUserDashboard") {

        /**
         * Declares the user and dashboard pair as a composite index, so each link is keyed by that
         * pair.
         */
        override val compositeIndices: List<List<KMutableProperty1<XdUserDashboard, out XdUUIDObject>>> = listOf(
                listOf(XdUserDashboard::user, XdUserDashboard::reference),
        )

        /**
         * A null user or dashboard leaves that link unset.
         */
        fun new(user: XdBaseUser?, dashboard: XdDashboard?, isFavorite: Boolean, ordinal: Int) = new {
            initUUID()
            user?.let {
                this.user = user
            }
            dashboard?.let {
                reference = dashboard
            }
            this.favorite = isFavorite
            this.ordinal = ordinal
        }

        fun getOrCreate(user: XdBaseUser, dashboard: XdDashboard, isFavorite: Boolean): XdUserDashboard {
            return XdUserDashboard.findOrNew(
                    XdUserDashboard.query(
                            (XdUserDashboard::user eq user)
                                    and (XdUserDashboard::reference eq dashboard)
                    )) {
                initUUID()
                this.user = user
                this.reference = dashboard
                this.favorite = isFavorite
                // Assigning user above already adds this entity to user.dashboards, so the size
                // counts it; with two existing links the size is 3 and the ordinal is 2, which
                // puts the new link last.
                this.ordinal = user.dashboards.size() - 1
            }
        }

        fun normalizeOrder(xdUser: XdBaseUser, xdPreservedOrder: XdUserDashboard?) {
            val others = xdUser.dashboards
                    .exclude(xdPreservedOrder)
                    .sortedBy(XdUserDashboard::ordinal)
                    .toMutableList()

            // Keep the preserved dashboard at its ordinal when it fits, otherwise append it
            xdPreservedOrder?.let {
                val fixedOrdinal = it.ordinal
                // The range includes others.size, so an ordinal equal to the count appends; with 3
                // others, an ordinal of 5 appends and is renumbered to 3 below.
                if (fixedOrdinal in 0..others.size) {
                    others.add(fixedOrdinal, it)
                } else {
                    others.add(it)
                }
            }
            // Rewrites the ordinals as 0 to n-1 in sorted order, which closes gaps and resolves
            // duplicates.
            others.forEachIndexed { index, d -> d.ordinal = index }
        }
    }

    var reference: XdDashboard by xdParent(
            XdDashboard::userDashboards
    )

    /**
     * CASCADE deletes this link when its user is deleted.
     */
    var user: XdBaseUser by xdLink1(
            XdBaseUser::dashboards,
            onDelete = OnDeletePolicy.CLEAR,
            onTargetDelete = OnDeletePolicy.CASCADE
    )

    var favorite: Boolean? by xdNullableBooleanProp()
    var ordinal: Int by xdRequiredIntProp()
}
