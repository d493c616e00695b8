/*
 * Narrows the email-based duplicate search to contacts reached through user details whose auth
 * setting is one given auth module. Subclasses still pick the cluster, the key and the reliability
 * bar.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

abstract class FindDuplicateAuthSettingAlgorithm(
    protected val xdAuthModule: XdAuthModule
) : FindDuplicateEmailAlgorithm() {

    /**
     * Goes from users to their details, keeps only details bound to xdAuthModule, then takes each
     * one's email; the distinct steps stop a contact shared by several details being returned
     * twice.
     */
    override fun getEmails(amongUsers: XdQuery<XdUser>): XdQuery<XdEmailContact> {
        return amongUsers
            .flatMapDistinct(XdUser::details)
            .query(XdBaseUserDetails::authSetting eq xdAuthModule)
            .mapDistinct(XdBaseUserDetails::email)
    }

}
