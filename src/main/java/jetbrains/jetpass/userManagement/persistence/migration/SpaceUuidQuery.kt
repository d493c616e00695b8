package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.jetpass.dnq.SpringStoreContainer

internal object SpaceUuidQuery : () -> TreeKeepingEntityIterable? {
    override fun invoke(): TreeKeepingEntityIterable? {
        // Matches JPSpace entities whose uuid property is still null, using the raw entity type
        // name.
        return SpringStoreContainer.store.queryEngine.query(null, "JPSpace", PropertyEqual("uuid", null))
    }
}
