/*
 * Defines the stored base user entity: scalar profile fields, links to groups, teams, licenses and
 * dashboards, and owned VCS user names and SSH keys. It also exposes queries for the user's OAuth
 * tokens and approved scopes, and for the groups and teams the user belongs to indirectly.
 * beforeFlush keeps VCS user names and login details in step with the login when a user is created
 * or renamed. A new user must go through init, which sets the UUID, names and creation time and
 * joins auto-join groups. Admin checks read the permission cache taken from the Spring context.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.union
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.util.isDefined
import org.joda.time.DateTime
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils

/**
 * Both beans come from the Spring context through a property delegate and are shared by every user
 * in this package.
 */
private val jetPass: JetPassMainApp by SpringUtils.bean()

internal val permissionCache: PermissionCache by SpringUtils.bean()

abstract class XdBaseUser(entity: Entity) : XdAuthorityHolder(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdBaseUser>("JPBaseUser")

    abstract val profile: XdProfile?

    var login by xdRequiredStringProp(trimmed = true, unique = true) { login() }
    var visibleName by xdRequiredStringProp(trimmed = true)
    var banned by xdBooleanProp()
    var banReason by xdStringProp(trimmed = true)
    var created by xdRequiredDateTimeProp()
    var lastAccessTime by xdDateTimeProp()

    // With CLEAR on target delete, deleting a group only drops the link and the user stays.
    val groups : XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup::users, onTargetDelete = OnDeletePolicy.CLEAR)
    val teams: XdMutableQuery<XdProjectTeam> by xdLink0_N(XdProjectTeam::users, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
    val vcsUserNames: XdMutableQuery<XdVCSUserName> by xdChildren0_N(XdVCSUserName::user)
    val sshPublicKeys: XdMutableQuery<XdSshPublicKey> by xdChildren0_N(XdSshPublicKey::user)
    val licenses: XdMutableQuery<XdLicenseSettings> by xdLink0_N(XdLicenseSettings::users, onTargetDelete = OnDeletePolicy.CLEAR)
    val dashboards: XdMutableQuery<XdUserDashboard> by xdLink0_N(XdUserDashboard::user)

    override val name: String get() = visibleName

    // For login "jdoe" with banned set, this gives "jdoe [banned]".
    override val presentation: String get() = "$login ${if (banned) "[banned]" else ""}"

    override fun beforeFlush() {
        super.beforeFlush()

        // A null old value means the login has never been flushed, so this entity is being
        // created.
        val oldLogin = getOldValue(XdBaseUser::login)
        if (oldLogin == null) {
            //we are creating new user
            if (isDefined(XdBaseUser::login))
                // Registers the initial login as one of the user's VCS user names.
                XdVCSUserName.findOrCreate(this, login)
        }

        // On rename, login detail records that still hold the old login for this user get the new
        // one, so they keep matching the login.
        if (oldLogin != null && hasChanges(XdBaseUser::login)) {
            XdLoginUserDetails.query((XdLoginUserDetails::login eq oldLogin) and (XdLoginUserDetails::user eq this))
                    .asSequence().forEach { details -> details.login = login }

        }

    }

    // Combines the user's direct teams with every transitive group and the teams of each of those
    // groups.
    override val parentAuthorityHolders: Set<XdAuthorityHolder>
        get() = teams.asSequence().toSet() + transitiveGroups.asSequence().fold(emptySet<XdAuthorityHolder>()) { acc, group -> acc + group + group.teams.asSequence() }

    // Looks up the built-in low-level admin permission among the root service's permissions, then
    // asks the cache whether this user's UUID is granted it.
    fun isAdmin(): Boolean {
        val lowLevelPermission = XdRootService.instance.permissions
                .first(XdPermission::key eq BuiltinPermission.lowLevelJetPassAdminPermissionKey)
        return permissionCache.user(uuid).withPermission(lowLevelPermission.uuid).canAccess()
    }

    abstract val contacts : XdQuery<XdContact>

    val refreshTokens: XdQuery<XdRefreshToken>
        get() = XdRefreshToken query (XdRefreshToken::user eq this)

    val approvedScopes: XdQuery<XdApprovedScope>
        get() = XdApprovedScope query (XdApprovedScope::user eq this)

    val permanentTokens: XdQuery<XdPermanentToken>
        get() = XdPermanentToken query (XdPermanentToken::user eq this)

    // A user with no direct groups counts as a member of the root user group only. Otherwise the
    // result is the union of each direct group's ancestor groups.
    val transitiveGroups get() = when {
        groups.isEmpty -> XdBaseUserGroup.queryOf(XdRoots.rootUserGroup)
        else -> groups.asSequence().fold(XdBaseUserGroup.emptyQuery(), { set, userGroup ->
            set.union(userGroup.ancestorGroups)
        })
    }
    // Teams whose transitive user set contains this user.
    val transitiveTeams get() = XdProjectTeam query (XdProjectTeam::transitiveUsers contains this)

    // The name defaults to the login. A null argument leaves that property unset, so the required
    // login and visible name must be set before flush.
    protected fun init(login: String?, name: String? = login) {
        initUUID()
        login?.let { this.login = it }
        name?.let { visibleName = it }
        created = DateTime.now()

        // Adds the new user to every user group flagged autoJoin.
        XdUserGroup
                .query(XdUserGroup::autoJoin eq true)
                .asSequence()
                .forEach { group -> group.addUser(this) }
    }

}
