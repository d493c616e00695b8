package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.exceptions.CantRemoveEntityException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.jetpass.userManagement.persistence.license.getTotalUserCount
import jetbrains.jetpass.userManagement.persistence.license.isUnlimited
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.util.isDefined
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

@Suppress("unused")
class XdLicenseSettings(entity: Entity) : XdSettings(entity, TYPE) {

    var licenseName by xdStringProp()
    var licenseKey by xdBlobStringProp()

    var service: XdService by xdLink1(XdService::license, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Users constrained by this license.
     */
    val users by xdLink0_N(XdBaseUser::licenses, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.CLEAR)

    val autoJoinGroups by xdLink0_N(XdBaseUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * For the host service license or an [unlimited][isUnlimited] license it is just a shortcut for
     * [all users query][XdBaseUser.all], otherwise - it's the same as [users] query.
     */
    val licensedUsers: XdQuery<XdBaseUser>
        get() = if (XdRoots.rootService.hostService == service || isUnlimited) XdBaseUser.all() else users

    /**
     * Checks that user is allowed by this license.
     * The host service license allows all users.
     * An empty license allows all users.
     * Unlimited licenses allow all users.
     * Otherwise only the [users] of this license are allowed.
     *
     * @param user a user to check.
     * @return true if user is allowed.
     */
    fun isLicensedFor(user: XdBaseUser): Boolean {
        if (XdRoots.rootService.hostService == service) {
            return true
        }

        // A missing name or key counts as empty, for both null and "".
        if (licenseName.isNullOrEmpty() || licenseKey.isNullOrEmpty()) {
            //everyone is allowed by empty license
            return true
        }

        if (isUnlimited) {
            return true
        }

        // This is only reached for a limited license with a name and key, so only explicitly
        // linked users pass.
        return users.contains(user)
    }

    /**
     * Whether the cached license of these settings is unlimited.
     */
    val isUnlimited: Boolean
        get() = licenseCache.getLicense(this).isUnlimited()

    /**
     * Number of licensed users that are not banned.
     */
    val usedLicenses: Int
        get() = licensedUsers.query(XdBaseUser::banned ne true).size()

    /**
     * Number of licenses available now, [Int.MAX_VALUE] for an unlimited license.
     */
    val availableLicenses: Int
        get() = with(licenseCache.getLicense(this)) {
            if (isUnlimited()) {
                // Int.MAX_VALUE stands for no limit, so callers comparing counts never run out.
                Int.MAX_VALUE
            } else {
                // Can go negative when more non-banned users are licensed than the license total
                // allows, for example 10 total with 12 used gives -2.
                getTotalUserCount() - usedLicenses
            }
        }

    override fun beforeFlush() {
        super.beforeFlush()
        XdRoots.rootService.let {
            if (it.isDefined(XdRootService::hostService)
                    && it.hostService != it
                    && all().drop(1).isNotEmpty) {
                throwUserConstraintValidationException(
                        this,
                        "Only one license is allowed for a hosted/embedded Hub. You need to remove all except one to proceed."
                )
            }
        }
    }

    override fun destructor() {
        //Do not allow to delete the license of the host service
        val hostService = XdRoots.rootService.hostService
        // The host service license is read before super.destructor() runs, so deleting it is
        // refused here, before the cascade can clear links.
        hostService.license?.let {
            if (it.isRemoved) {
                throw CantRemoveEntityException(entity, "Can't remove license of the host service", licenseName ?: uuid, emptyList())
            }
        }
        super.destructor()
    }

    override fun reset() {
        // Settings of this type can only be deleted, never reset to defaults.
        throw UnsupportedOperationException("License cannot be reset")
    }


    companion object : XdUUIDObjectNaturalEntityType<XdLicenseSettings>("ApplicationLicenseSettings") {
        val TYPE = "license"

        fun new() = new {
            initUUID()
        }
    }
}

/**
 * Spring bean looked up on first use, so it is not available before the Spring context is running.
 */
private val licenseCache: HubLicenseCache by SpringUtils.bean()
