/*
 * Copies the legacy "email" property of each login user detail into login, then clears that
 * property. RefactoringUtil.doUnit receives a query for the details that still hold an email and
 * an action run on each of them, plus a count message.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import kotlinx.dnq.query.asSequence
import mu.KLogging

class MoveEmailToUsernamePropertyInUsernamePasswordUserDetails : MigrationImpl() {
    override fun apply() {
        RefactoringUtil.doUnit({
            XdLoginUserDetails.all()
                    .asSequence()
                    .filter { it.oldEmail != null }
                    .asIterable()
        }, { details ->
            val oldLogin = details.oldEmail
            // A local val is needed because a property with a custom getter cannot be smart-cast
            // to non-null.
            if (oldLogin != null) {
                logger.info("Found old login: $oldLogin")
                details.login = oldLogin
                // Clears the legacy property so that the filter above no longer selects this
                // detail.
                details.oldEmail = null
            }
        }, "Processed %d detail(s)")
    }


    // Setting always clears the legacy "email" property, whatever value is passed
    var XdLoginUserDetails.oldEmail: String?
        get() = PrimitiveAssociationSemantics.get(entity, "email", String::class.java, null)
        set(value) = PrimitiveAssociationSemantics.set(entity, "email", null)

    companion object : KLogging()
}
