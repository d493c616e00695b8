package jetbrains.jetpass.userManagement.persistence.migration

import java.util.UUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

/**
 * Overwrites the uuid with a new random (version 4) UUID string.
 */
internal object AssignRandomUuid : (XdUUIDObject) -> Unit {
    override fun invoke(it: XdUUIDObject) {
        it.uuid = UUID.randomUUID().toString()
    }
}
