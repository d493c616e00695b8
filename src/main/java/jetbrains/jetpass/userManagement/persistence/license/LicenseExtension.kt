/*
 * Bans active users beyond a license limit and derives a license's combined seat count.
 * banExtraUsers fills a keep set in priority order up to the limit: the guest, the admin login,
 * ultimate-role holders, then other active users. It then bans every other active user from
 * getUsers. Int.MAX_VALUE marks unlimited throughout.
 */
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import jetbrains.ring.license.License

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import kotlinx.dnq.query.union
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.ne

/**
 * Resolved lazily from Spring; it supplies the admin login and the ultimate role key.
 */
private val jetPass: JetPassMainApp by SpringUtils.bean<JetPassMainApp>()

fun banExtraUsers(
    getUsers: () -> XdQuery<out XdBaseUser>,
    allowedUserCount: Int,
    ban: XdBaseUser.() -> Unit,
    message: String
) {
    // Int.MAX_VALUE means unlimited, the value totalUserCount yields, so nothing is banned.
    if (allowedUserCount == Int.MAX_VALUE) return

    val users = getUsers()
    // Only non-banned users count. With allowedUserCount 3, five active users go on to banning,
    // while three return here.
    if (users.size(XdBaseUser::banned ne true) <= allowedUserCount) return

    // Grows by union with each chosen user, and its current size caps how many more each later
    // take admits.
    var usersToKeep: XdQuery<XdBaseUser> = XdBaseUser.emptyQuery()

    // The guest and the administrator are always kept
    XdRoots.guest
        ?.takeIf { !it.banned && it in users }
        ?.let { usersToKeep = usersToKeep union XdBaseUser.queryOf(it) }

    XdUser.query(XdUser::login eq jetPass.auth.adminLogin)
        .firstOrNull()
        ?.takeIf { !it.banned && it in users }
        ?.let { usersToKeep = usersToKeep union XdBaseUser.queryOf(it) }

    // Holders of the ultimate role come next, then the remaining active users fill the free slots
    val uRoles = XdProjectRole.query(XdProjectRole::role matches (XdRole::key eq jetPass.auth.ultimateRoleKey))
    (uRoles.mapDistinct(XdProjectRole::holder).filterIsInstance(XdBaseUser) intersect users)
        .query(XdBaseUser::banned ne true).take(allowedUserCount - usersToKeep.size())
        .asSequence()
        .forEach { usersToKeep = usersToKeep union XdBaseUser.queryOf(it) }

    (users exclude usersToKeep)
        .query(XdBaseUser::banned ne true).take(allowedUserCount - usersToKeep.size())
        .asSequence()
        .forEach { usersToKeep = usersToKeep union XdBaseUser.queryOf(it) }

    // getUsers is called again so the bans run over a fresh query, applying ban to each active
    // user outside the keep set.
    RefactoringUtil.doUnitWithQuery(
        { (getUsers().query(XdBaseUser::banned ne true) exclude usersToKeep).asSequence().asIterable() },
        { ban(it) },
        message,
        200
    )
}

val License.totalUserCount: Int
    get() = when {
        // Either count at Int.MAX_VALUE means unlimited; checking first avoids overflow, since 10
        // plus Int.MAX_VALUE would wrap negative.
        userCount == Int.MAX_VALUE -> Int.MAX_VALUE
        reporterCount == Int.MAX_VALUE -> Int.MAX_VALUE
        else -> userCount + reporterCount
    }

val License.isUnlimited: Boolean get() = totalUserCount == Int.MAX_VALUE
