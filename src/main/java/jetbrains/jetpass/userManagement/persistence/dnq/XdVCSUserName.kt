/*
 * Stores VCS user names as child entities of a base user, one per user-and-name pair. The
 * companion's findOrCreate looks for an entity with that user and the trimmed name, and creates
 * one only when none matches, linking it to the user as its parent.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlin.reflect.KMutableProperty1

class XdVCSUserName(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVCSUserName>("JPVCSUserName", SpringStoreContainer) {
        /**
         * This composite index makes the user-and-name pair unique, so one user cannot hold the
         * same name twice, while different users may share a name.
         */
        override val compositeIndices: List<List<KMutableProperty1<XdVCSUserName, *>>> = listOf(
                listOf(XdVCSUserName::user, XdVCSUserName::name)
        )

        fun findOrCreate(user: XdBaseUser, vcsName: String): XdVCSUserName = findOrNew(query(
            (XdVCSUserName::user eq user) and (XdVCSUserName::name eq vcsName.trim())
        )) {
            this.user = user
            this.name = vcsName
        }
    }

    /**
     * Values are trimmed on write, so a name passed with surrounding spaces is stored without them;
     * findOrCreate looks up the trimmed name.
     */
    var name by xdRequiredStringProp(unique = false, trimmed = true)
    var user: XdBaseUser by xdParent(XdBaseUser::vcsUserNames)
}
