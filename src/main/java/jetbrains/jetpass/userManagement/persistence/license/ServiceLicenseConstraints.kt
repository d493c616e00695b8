/*
 * Keeps the user lists of per-service licenses in step with users, groups and license settings,
 * and holds them to license user caps. Three entity listeners are subscribed after construction
 * and unsubscribed before destruction. User events ban users while the host user limit is
 * exceeded, and take licenses back from newly unbanned users when a license is over its cap. Group
 * membership changes and new users go through syncLicenseAutoJoinGroups, which updates every
 * license whose auto-join groups relate to the group. License events clear the cached license,
 * check user counts, and seed users or auto-join groups when a license is created.
 */
package jetbrains.jetpass.userManagement.persistence.license

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject
import javax.inject.Named

import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.userManagement.persistence.BaseConstraints
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.checker.LicenseUserNumberExceededException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.*
import kotlinx.dnq.util.*

import mu.KLogging

import org.springframework.context.annotation.Scope

@Named("serviceLicenseConstraints")
@Scope("local")

class ServiceLicenseConstraints @Inject constructor(eventsMultiplexerProxy: EventsMultiplexerProxy,
                                                    private val licenseCache: HubLicenseCache,
                                                    private val jetPass: JetPassMainApp,
                                                    private val hubPrincipalManager: HubPrincipalManager) : BaseConstraints(eventsMultiplexerProxy) {
    /**
     * The listeners are kept in fields so that the same instances given to subscribe are later
     * given to unsubscribe.
     */
    private val userListener = UserListener()
    private val licenseListener = LicenseListener()
    private val groupListener = GroupListener()

    @PostConstruct
    fun startListen() {
        XdLicenseSettings.subscribe(licenseListener)
        XdBaseUser.subscribe(userListener)
        XdBaseUserGroup.subscribe(groupListener)
    }

    @PreDestroy
    fun stopListen() {
        XdLicenseSettings.unsubscribe(licenseListener)
        XdBaseUser.unsubscribe(userListener)
        XdBaseUserGroup.unsubscribe(groupListener)
    }

    /**
     * Nothing happens when both lists are empty. For each related license, removed users are
     * dropped first and then new users are added up to the cap, so the removals can free room for
     * the additions.
     */
    private fun syncLicenseAutoJoinGroups(group: XdBaseUserGroup, newUsers: List<XdBaseUser>, removedUsers: List<XdBaseUser>) {
        if (newUsers.isNotEmpty() || removedUsers.isNotEmpty()) {
            //find licenses with auto join group and delete removed users from them if they aren't exist in other groups
            getRelatedLicenses(group).forEach { licenseSettings ->
                val otherAutoJoinGroups = licenseSettings.autoJoinGroups.exclude(group)
                // If another auto-join group of this license is the all-users group, every removed
                // user is still covered, so no one is removed. Otherwise a user is removed only
                // when no other auto-join group lists them among its direct users.
                if (otherAutoJoinGroups.asSequence().none { it is XdAllUsersGroup }) {
                    removedUsers.asSequence()
                            .filter { otherAutoJoinGroups.none(XdBaseUserGroup::users contains it) }
                            .forEach { licenseSettings.users.remove(it) }
                }

                //add new users to license up to limit if they aren't added before
                val allowedUserNumber = licenseSettings.licenseName?.let { licenseName -> licenseSettings.licenseKey
                        ?.let { licenseKey ->
                            licenseCache.getLicense(licenseSettings).totalUserCount
                        }
                } ?: Int.MAX_VALUE
                // allowedUserNumber comes from the cached license only when both licenseName and
                // licenseKey are set; otherwise it is Int.MAX_VALUE, and no new user is ever
                // refused.
                val users = licenseSettings.users
                // Banned users are not counted here, but each new user that is added raises the
                // count. With a cap of 5, 4 unbanned users on the license and new users a and b, a
                // is added and the count reaches 5, so b is skipped.
                var currentUserNumber = users.size(XdBaseUser::banned ne true)
                newUsers.forEach { user ->
                    if (currentUserNumber >= allowedUserNumber) return@forEach
                    // Users already on the license are neither added again nor counted again.
                    if (!licenseSettings.users.contains(user)) {
                        licenseSettings.users.add(user)
                        currentUserNumber++
                    }
                }
            }
        }
    }

    /**
     * Loads every license setting and keeps those whose auto-join groups share at least one group
     * with group.ancestorGroups.
     */
    private fun getRelatedLicenses(group: XdBaseUserGroup): List<XdLicenseSettings> {
        return XdLicenseSettings.all().toList().filter { licenseSettings ->
            licenseSettings.autoJoinGroups.intersect(group.ancestorGroups).isNotEmpty()
        }
    }

    inner class UserListener : XdEntityListener<XdBaseUser> {
        /**
         * A new user is first checked against the host limit. It is then handled as if it had
         * joined the root user group, so licenses that auto-join through that group pick it up.
         */
        override fun addedSync(added: XdBaseUser) {
            checkAndBanExtraUsers(added)
            syncLicenseAutoJoinGroups(XdRoots.rootUserGroup, listOf(added), emptyList())
        }

        override fun updatedSync(old: XdBaseUser, current: XdBaseUser) {
            checkAndBanExtraUsers(current)
            revokeExtraLicensesOfUnbannedUsers(old, current)
        }

        /**
         * Only a LicenseUserNumberExceededException leads to a ban, and the configured admin login
         * is never banned. The session is flushed in that branch even when no ban was made. Other
         * license errors are logged at debug level and leave the user unchanged.
         */
        private fun checkAndBanExtraUsers(current: XdBaseUser) {
            try {
                licenseCache.getHostLicenseChecker().checkUsersLimitNotExceeded()
            } catch (e: LicenseUserNumberExceededException) {
                if (current.login != jetPass.auth.adminLogin) {
                    HubApplicationDescriptor.banDueToLicenseLimitation(current)
                    logger.info { "Banned user ${current.login} to meet license limitation" }
                }
                DnqUtils.getCurrentTransientSession().flush()
            } catch (e: InvalidLicenseException) {
                logger.debug(e) { "Non license user number problem while checking user number constraints" }
            }
        }

        /**
         * Only the change from banned to unbanned matters here, because the user then counts
         * against the licenses again. With totalUserCount 10 and usedLicenses 11, this user's link
         * to that license is removed.
         */
        private fun revokeExtraLicensesOfUnbannedUsers(old: XdBaseUser, current: XdBaseUser) {
            if (old.banned && !current.banned) {
                // The licenses are copied to a list because the loop removes entries from
                // current.licenses.
                val licenses = current.licenses.toList()
                for (licenseSettings in licenses) {
                    val licenseKey = licenseSettings.licenseKey
                    val licenseName = licenseSettings.licenseName
                    if (licenseKey != null && licenseName != null) {
                        val allowedNumberOfUsers = licenseCache.getLicense(licenseSettings).totalUserCount
                        // A total of Integer.MAX_VALUE is treated as having no cap, so nothing is
                        // revoked.
                        if (allowedNumberOfUsers != Integer.MAX_VALUE &&
                                licenseSettings.usedLicenses > allowedNumberOfUsers) {
                            current.licenses.remove(licenseSettings)
                            logger.info {
                                "Revoked license for ${licenseSettings.service.name} from user ${current.login} to meet the license limitation"
                            }
                        }
                    }
                }
            }
        }
    }

    private inner class LicenseListener : XdEntityListener<XdLicenseSettings> {

        /**
         * Runs after constraints. When the key or name changes, the cached license for this uuid
         * is cleared, so the next getLicense call does not use the old license.
         */
        override fun updatedSyncAfterConstraints(old: XdLicenseSettings, current: XdLicenseSettings) {
            if (old.hasChanges(XdLicenseSettings::licenseKey) || old.hasChanges(XdLicenseSettings::licenseName)) {
                licenseCache.clearCache(current.uuid)
            }
        }

        /**
         * Before constraints, and only when users were added to a license that is not the host
         * service's, ServiceLicenseChecker checks the new user count. Settings without both a key
         * and a name are not checked.
         */
        override fun updatedSyncBeforeConstraints(old: XdLicenseSettings, current: XdLicenseSettings) {
            //check users limitation
            if (current.getAddedLinks(XdLicenseSettings::users).any() && current.service != XdRoots.rootService.hostService) {
                current.licenseKey?.let { licenseKey -> current.licenseName?.let { licenseName ->
                    val service = current.service
                    val license = licenseCache.getLicense(current)
                    val applicationDescriptor = licenseCache.getServiceApplicationDescriptor(service)
                    ServiceLicenseChecker(license, licenseKey, applicationDescriptor).checkNumberOfUsersIsNotExceeded()
                }}
            }
        }

        /**
         * A newly created license that has a key and a name, belongs to a non-host service and has
         * a finite cap, but has no users and no auto-join groups, is seeded here. With a cap of 10
         * and 8 users in total (banned users included), the root group becomes an auto-join group.
         * With 12 users, only the current principal, matched by uuid, or else the admin user, is
         * added.
         */
        override fun addedSync(added: XdLicenseSettings) {
            added.licenseKey?.let { licenseKey -> added.licenseName?.let { licenseName ->
                if (added.service != XdRoots.rootService.hostService) {
                    if (added.users.isEmpty() && added.autoJoinGroups.isEmpty()) {
                        val license = licenseCache.getLicense(added)
                        if (license.totalUserCount < Integer.MAX_VALUE) {
                            if (XdBaseUser.all().size() <= license.totalUserCount) { //if user number fits in license
                                added.autoJoinGroups.add(XdRoots.rootUserGroup)
                            } else {
                                val principalOrAdmin = XdBaseUser.all().firstOrNull(XdBaseUser::uuid eq hubPrincipalManager.getCurrentPrincipal()?.id) ?:
                                                       XdBaseUser.all().firstOrNull(XdBaseUser::login eq jetPass.auth.adminLogin)

                                principalOrAdmin?.let { added.users.add(it) }
                            }
                        }
                    } else if (added.autoJoinGroups.isNotEmpty()) {
                        syncAutoJoinUsers(added, added.autoJoinGroups.asSequence())
                    }
                }
            }}
        }

        /**
         * Only auto-join groups added in this update are synced. Users are not taken off for
         * groups that were removed.
         */
        override fun updatedSync(old: XdLicenseSettings, current: XdLicenseSettings) {
            current.licenseKey?.let { licenseKey -> current.licenseName?.let { licenseName ->
                if (current.service != XdRoots.rootService.hostService) {
                    if (old.getAddedLinks(XdLicenseSettings::autoJoinGroups).isNotEmpty()) {
                        syncAutoJoinUsers(current, old.getAddedLinks(XdLicenseSettings::autoJoinGroups).asSequence())
                    }
                }
            }}
        }

        /**
         * Licenses with no cap get no users added here. The users to add are the transitive users
         * of the given groups, minus those already on the license.
         */
        private fun syncAutoJoinUsers(current: XdLicenseSettings, newGroups: Sequence<XdBaseUserGroup>) {
            val license = licenseCache.getLicense(current)
            val totalAllowed = license.totalUserCount
            if (totalAllowed < Integer.MAX_VALUE) {
                // collect users of the new auto-join groups that the license doesn't have yet
                var accumulator: XdQuery<XdBaseUser> = XdBaseUser.emptyQuery()
                for (autoJoinGroup in newGroups) {
                    accumulator = accumulator.union(autoJoinGroup.transitiveUsers)
                }
                val usersToAdd = accumulator.exclude(current.users).toList()
                // The starting count includes banned users already on the license, but added
                // banned users do not raise it. With a cap of 3, 1 existing user and a candidate
                // list of a banned user, y and z, the banned user is added with the count staying
                // at 1, y raises it to 2 and z to 3, and then the loop stops.
                var usedLicenses = current.users.size()

                for (u in usersToAdd.iterator()
                        ) {
                    // check if limit is exceeded to break
                    if (usedLicenses >= totalAllowed) break
                    current.users.add(u)
                    if (!u.banned) ++usedLicenses
                }
            }
        }
    }


    private inner class GroupListener : XdEntityListener<XdBaseUserGroup> {

        /**
         * Passes the users added to and removed from this group in the current change to
         * syncLicenseAutoJoinGroups.
         */
        override fun updatedSync(old: XdBaseUserGroup, current: XdBaseUserGroup) {
            val addedUsers = old.getAddedLinks(XdBaseUserGroup::users).toList()
            val removedUsers = old.getRemovedLinks(XdBaseUserGroup::users).toList()
            syncLicenseAutoJoinGroups(current, addedUsers, removedUsers)
        }
    }

    companion object : KLogging()
}
