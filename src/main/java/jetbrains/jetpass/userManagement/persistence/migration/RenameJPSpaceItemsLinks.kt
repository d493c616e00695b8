/*
 * Renames two old to-many links in two passes. The first pass turns each service's "spaceItems"
 * link into "resources", and the second turns each JPSpace entity's "items" link into "resources".
 * Each pass selects only owners that still hold old links, copies them to the new link and then
 * deletes the old one. Note that RefactoringUtil.doUnit takes the message last.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

class RenameJPSpaceItemsLinks : MigrationImpl() {

    val transientEntityStore by SpringUtils.bean<TransientEntityStore>()
    /**
     * Kept in one field so the reader and the delete step name the same link.
     */
    private val serviceSpaceItemFieldName = "spaceItems"

    override fun apply() {
        RefactoringUtil.doUnit({
            XdService.all()
                    .asSequence()
                    .filter { it.getSpaceItems().any() }
                    .asIterable()
        }, { service ->
            service.resources.clear()
            service.resources.addAll(service.getSpaceItems().asQuery(XdResource))
            // Deleting only after the copy keeps the items reachable while they are moved.
            transientEntityStore.deleteLinksRefactoring(service.entity, serviceSpaceItemFieldName)
        }, "Renamed links of %d service(s)")
        RefactoringUtil.doUnit({
            allSpaces()
                    .filter { space -> space.getSpaceItems().any() }
        }, { space ->
            space.getSpaceItems().forEach { item ->
                DirectedAssociationSemantics.createToMany(space, "resources", item)
            }
            transientEntityStore.deleteLinksRefactoring(space, "items")
        }, "Renamed links of %d space(s)")

    }

    fun Entity.getSpaceItems(): Iterable<Entity> {
        return AssociationSemantics.getToMany(this, "items")
    }

    fun XdService.getSpaceItems(): Iterable<Entity> {
        return AssociationSemantics.getToMany(this.entity, serviceSpaceItemFieldName)
    }

    /**
     * Gives every entity stored under the type name JPSpace as a raw entity, so the second pass
     * can use the untyped association helpers.
     */
    fun allSpaces() : Iterable<Entity> = SpringStoreContainer.store.queryEngine.queryGetAll("JPSpace")
}
