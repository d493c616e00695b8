/*
 * Reports changes to an end user agreement as changes of the public settings object. The settings
 * object is the parent, and its single-valued agreement field is the field name.
 */
package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.wrapper

class EndUserAgreementEventHandler : AggregationEventHandler<XdPublicSettings, XdEndUserAgreement>() {

    override val isFieldScalar = true

    override fun getFieldName(child: XdEndUserAgreement): String = XdPublicSettings::endUserAgreement.getDBName()

    /**
     * The child is ignored; every agreement change goes to the one shared settings instance.
     */
    override fun getParent(child: XdEndUserAgreement): XdPublicSettings = XdPublicSettings.instance

    override fun isApplicable(change: TransientEntityChange): Boolean {
        return change.snapshotEntity.wrapper is XdEndUserAgreement
    }
}
