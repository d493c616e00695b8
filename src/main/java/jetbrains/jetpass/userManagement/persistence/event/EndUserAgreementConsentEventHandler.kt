/*
 * Reports changes to an end user agreement consent as changes of the user that owns it. The
 * AggregationEventHandler base receives the user as parent and the user's single-valued consent
 * field as the field name.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.wrapper

class EndUserAgreementConsentEventHandler : AggregationEventHandler<XdUser, XdEndUserAgreementConsent>() {

    override val isFieldScalar = true

    override fun getFieldName(child: XdEndUserAgreementConsent): String = XdUser::endUserAgreementConsent.getDBName()

    /**
     * The parent comes from the consent's own user link, so each change is credited to that
     * consent's user.
     */
    override fun getParent(child: XdEndUserAgreementConsent): XdUser = child.user

    override fun isApplicable(change: TransientEntityChange): Boolean {
        return change.snapshotEntity.wrapper is XdEndUserAgreementConsent
    }
}
