/*
 * Gives every UUID object whose uuid is null a fresh random one, through doUnit, with
 * UuidNullQuery as the selection and AssignRandomUuid as the change.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import java.util.UUID

/**
 * Gives every UUID object that still has no uuid a random one.
 */
class SetUUIDForAllUUIDObjectsAgain : MigrationImpl() {
    override fun apply() {
        doUnit("Assigned uuid to %d object(s) in %dms", UuidNullQuery, AssignRandomUuid)
    }
}

internal object UuidNullQuery : () -> XdQuery<XdUUIDObject> {
    override fun invoke(): XdQuery<XdUUIDObject> = XdUUIDObject.query(XdUUIDObject::uuid eq null)
}

internal object AssignRandomUuid : (XdUUIDObject) -> Unit {
    override fun invoke(uuidObject: XdUUIDObject) {
        // The randomUUID text is 36 characters long: 32 hex digits in groups of 8-4-4-4-12. Once
        // it is set, the object leaves the null query.
        uuidObject.uuid = UUID.randomUUID().toString()
    }
}
