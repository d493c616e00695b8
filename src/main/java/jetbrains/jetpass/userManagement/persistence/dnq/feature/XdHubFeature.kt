/*
 * Stores the on/off state and authority-holder scopes of feature flags, and decides whether a flag
 * is on for a given principal. findOrCreate seeds a stored record from a FeatureFlag's key and
 * default state. isEnabled resolves the FeatureFlag by key, then the stored record, and falls back
 * to defaults when either is missing. Scoped flags also require the principal to match the
 * record's scopes.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.feature

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.feature.FeatureFlag

import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

class XdHubFeature(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdHubFeature>() {
        /**
         * Creates a record only when none has this key; a new record takes its UUID from the key
         * and its enabled state from the flag's default.
         */
        fun findOrCreate(flag: FeatureFlag) = findOrNew(XdHubFeature.all().query(XdHubFeature::key eq flag.key)) {
            initUUID(flag.key)
            key = flag.key
            enabled = flag.isEnabledByDefault
        }

        fun find(key: String) = XdHubFeature.all().firstOrNull(XdHubFeature::key eq key)
        fun find(flag: FeatureFlag) = find(flag.key)

        fun isEnabled(flagKey: String, forPrincipal: XdAuthorityHolder? = null): Boolean {
            // A key with no known FeatureFlag counts as enabled.
            val flag = FeatureFlag.find(flagKey) ?: return true
            return isEnabled(flag, forPrincipal)
        }

        fun isEnabled(flag: FeatureFlag, forPrincipal: XdAuthorityHolder? = null): Boolean {
            // Without a stored record, the flag's default decides.
            val xdFlag = find(flag) ?: return flag.isEnabledByDefault
            if (!xdFlag.enabled) return false
            if (flag.isScoped) {
                // A scoped flag with no principal is off.
                val holder = forPrincipal ?: return false
                return when (holder) {
                    is XdService -> xdFlag.scopes.isNotEmpty
                    is XdBaseUser -> {
                        // A user matches if the all-users group is a scope or any of their
                        // transitive groups is; a service matches whenever any scope exists.
                        XdAllUsersGroup.instance in xdFlag.scopes
                                || holder.transitiveGroups
                                .intersect(xdFlag.scopes)
                                .isNotEmpty
                    }
                    else -> throw UnsupportedOperationException("Authority holder of type ${holder::class.java} is not supported")
                }
            }
            return true // not scoped
        }
    }

    var key by xdRequiredStringProp(unique = true, trimmed = true)
    var enabled by xdBooleanProp()
    /**
     * CLEAR on both sides drops only the link when either entity is deleted.
     */
    val scopes by xdLink0_N(XdAuthorityHolder, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Null when the stored key no longer names a known FeatureFlag.
     */
    val flag: FeatureFlag?
        get() = FeatureFlag.find(key)
}
