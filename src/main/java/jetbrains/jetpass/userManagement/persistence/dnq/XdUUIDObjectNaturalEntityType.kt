/*
 * Base entity type for UUID objects, stored through the Spring store container, whose lookup also
 * finds an object by a UUID it took over in a merge.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

abstract class XdUUIDObjectNaturalEntityType<XD : XdUUIDObject>(
    entityType: String? = null
) : XdNaturalEntityType<XD>(entityType, SpringStoreContainer) {

    // Looks up by the current UUID first, then by UUIDs taken over from merged objects
    open fun resolve(key: String?): XD? {
        // A history match counts only if its parent is an instance of this entity type, so
        // resolving through one type does not return another type's object.
        return all().firstOrNull(XdUUIDObject::uuid eq key)
                ?: XdHistoryUUID
                    .all()
                    .firstOrNull(XdHistoryUUID::uuid eq key)
                    ?.parent
                    ?.entity
                    ?.takeIf { DnqUtils._instanceOf(it, entityType) }
                    ?.toXd<XD>()
    }
}
