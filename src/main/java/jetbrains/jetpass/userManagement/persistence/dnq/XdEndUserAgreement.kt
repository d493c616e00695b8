/*
 * Holds the end-user agreement's text, version numbers, update time and flags, and refuses to
 * flush an enabled agreement that has no text. whenNotAccepted reads the agreement from public
 * settings. It runs its block only when that agreement is enabled and required for REST, the user
 * is an XdUser, and the user has not accepted it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp

class XdEndUserAgreement(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEndUserAgreement>(storeContainer = SpringStoreContainer) {
        inline fun whenNotAccepted(user: XdBaseUser, body: () -> Unit) {
            val agreement = XdPublicSettings.instance.endUserAgreement
            if (agreement.enabled && agreement.requiredForREST && user is XdUser) {
                // A missing consent counts the same as one that is not accepted, so the block runs
                // in both cases.
                if (user.endUserAgreementConsent.let { it == null || !it.isAccepted }) {
                    body()
                }
            }
        }
    }

    var enabled by xdBooleanProp()
    var text by xdBlobStringProp()
    var majorVersion by xdIntProp()
    var minorVersion by xdIntProp()
    var updateTime by xdDateTimeProp()

    var requiredForREST by xdBooleanProp()

    override fun beforeFlush() {
        if (enabled) {
            // Only enabled agreements need text, so a disabled one may be flushed with null or
            // empty text.
            if (text.isNullOrEmpty()) {
                throw ConstraintsValidationException(NullPropertyException(entity as TransientEntity, "text"))
            }
        }
    }
}
