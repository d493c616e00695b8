/*
 * Stores one user's consent to the end-user agreement as a child of XdUser: the versions accepted,
 * the acceptance and revocation times, and the remote address; acceptance is judged against the
 * current public settings.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdStringProp

import org.joda.time.DateTime

class XdEndUserAgreementConsent(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdEndUserAgreementConsent>(storeContainer = SpringStoreContainer)

    var majorVersion by xdRequiredIntProp()
    var minorVersion by xdRequiredIntProp()
    var time by xdRequiredDateTimeProp()
    var revocationTime by xdDateTimeProp()
    var address by xdStringProp()
    var user: XdUser by xdParent(XdUser::endUserAgreementConsent)

    /**
     * Only the major version is compared, so a minor-version change alone keeps consent accepted.
     */
    val isAccepted get() = revocationTime == null && majorVersion == XdPublicSettings.instance.endUserAgreement.majorVersion

    fun accept(remoteAddress: String?) {
        majorVersion = XdPublicSettings.instance.endUserAgreement.majorVersion
        minorVersion = XdPublicSettings.instance.endUserAgreement.minorVersion
        time = DateTime.now()
        // Clearing it makes a previously revoked consent count again.
        revocationTime = null
        address = remoteAddress
    }

    fun revoke() {
        // Versions and acceptance time stay as they were; only this timestamp makes isAccepted
        // false.
        revocationTime = DateTime.now()
    }

}
