/*
 * Stores a user's approval of the set of services a client asked for, keyed by user, client and a
 * string of the services' sorted entity IDs joined with colons, so the same set in any order maps
 * to one record. createOrUpdate finds or creates that record, links the services, moves the expiry
 * forward and flushes the transient session. find looks up the same key and deletes and hides a
 * record once it has expired. Both build the key through getConvolution, so their lookups agree.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlin.reflect.KMutableProperty1
import kotlin.sequences.Sequence
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink1_N
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime

class XdApprovedScope(entity: Entity) : XdEntity(entity) {
    var client by xdLink1(XdService, onTargetDelete = OnDeletePolicy.CASCADE)

    val scope by xdLink1_N(XdService, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * The setter is private and is only called in createOrUpdate's creation block, which keeps
     * this value equal to the key the record is found by.
     */
    var scopeConvolution by xdStringProp()
        private set

    var user by xdLink1(XdBaseUser, onTargetDelete = OnDeletePolicy.CASCADE)

    var expiresOn by xdRequiredDateTimeProp()

    companion object : XdNaturalEntityType<XdApprovedScope>("JPApprovedScope", SpringStoreContainer) {
        // These are the same three fields that the private query filters on.
        override val compositeIndices = listOf<List<KMutableProperty1<XdApprovedScope, *>>>(
                listOf(XdApprovedScope::user, XdApprovedScope::client, XdApprovedScope::scopeConvolution)
        )

        fun createOrUpdate(client: XdService, user: XdUser, scope: Sequence<XdService>): XdApprovedScope {
            val scopeConvolution = scope.getConvolution()
            // The block runs only when no record matches. For example, services with IDs b and a
            // give the key a:b in either order.
            val approved = findOrNew(query(user, client, scopeConvolution)) {
                this.user = user
                this.client = client
                this.scopeConvolution = scopeConvolution
            }
            approved.scope.addAll(scope)
            // Each call resets the expiry to rememberMeInterval seconds from now.
            approved.expiresOn = DateTime.now().plusSeconds(XdRoots.internalSettings.rememberMeInterval)
            // Flushes the current transient session so the record and its changes are saved before
            // it is returned.
            DnqUtils.getCurrentTransientSession().flush()
            return approved
        }

        fun find(user: XdUser, client: XdService, scope: Sequence<XdService>): XdApprovedScope? {
            val approval = query(user, client, scope.getConvolution()).firstOrNull()
            // A record counts as expired only when expiresOn is strictly before now. It is then
            // deleted and reported as absent.
            if (approval != null && approval.expiresOn < DateTime.now()) {
                approval.delete()
                return null
            }

            return approval
        }

        private fun query(user: XdUser, client: XdService, scopeConvolution: String) = query(XdApprovedScope::user eq user and
                (XdApprovedScope::client eq client) and (XdApprovedScope::scopeConvolution eq scopeConvolution))
    }
}
