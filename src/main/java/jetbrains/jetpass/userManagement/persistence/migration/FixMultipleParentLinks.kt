/*
 * Reduces the service link of three kinds of child entities (permissions, default roles and
 * resources) to a single parent wherever a child points to more than one service. apply calls
 * fixLinks once for each pair of child-to-parent and parent-to-children properties. fixLinks scans
 * every entity of the type through the store's query engine and passes each child with several
 * parent links to fixParentLinks. fixParentLinks chooses one parent, detaches the child from all
 * linked parents and then reattaches it to the chosen one.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.query.GetAll
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.getDBName
import mu.KLogging
import kotlin.reflect.KProperty1

class FixMultipleParentLinks : MigrationImpl() {

    override fun apply() {
        fixLinks(XdPermission, XdPermission::service, XdService::permissions)
        fixLinks(XdDefaultRole, XdDefaultRole::service, XdService::defaultRoles)
        fixLinks(XdResource, XdResource::service, XdService::resources)
    }

    private fun <XD : XdEntity> fixLinks(
        entityType: XdEntityType<XD>,
        childToParentLink: KProperty1<XD, XdService?>,
        parentToChildrenLink: KProperty1<XdService, XdMutableQuery<XD>>
    ) {
        val entityTypeName = entityType.entityType
        // Both links are resolved to their database names because the raw entity calls below
        // address links by database name, not by Kotlin property.
        val childToParentLinkName = childToParentLink.getDBName(entityType)
        val parentToChildrenLinkName = parentToChildrenLink.getDBName(XdService)

        val store = SpringStoreContainer.store
        // Results that are not TransientEntity are dropped by the filter and never examined.
        val children = store.queryEngine.query(entityTypeName, GetAll()).filterIsInstance<TransientEntity>()
        for (child in children) {
            val parents = child.getLinks(childToParentLinkName)
            // Children with zero or one parent link are left unchanged.
            if (parents.size() > 1) {
                fixParentLinks(child, parents.filterIsInstance<TransientEntity>(), childToParentLinkName, parentToChildrenLinkName)
            }
        }

        // All link changes for this entity type are flushed together, once, after the whole scan.
        DnqUtils.getCurrentTransientSession().flush()
    }

    private fun fixParentLinks(child: TransientEntity, parents: List<TransientEntity>, childToParentLinkName: String, parentToChildrenLinkName: String) {
        logger.warn { "Found $child with ${parents.size} links in the [$childToParentLinkName] property: ${parents.joinToString(", ")}" }

        // A parent owns the child when its children link contains an entity with the child's id.
        val parentsOwningChild = parents.filter {
            it.getLinks(parentToChildrenLinkName).any { linked -> linked.id == child.id }
        }

        // Example: parents A and B, where only B lists the child, gives B; if neither lists it, A
        // is used because it comes first in link order; if both list it, A is used.
        val parent = when (parentsOwningChild.size) {
            0 -> {
                val firstParent = parents.first()
                logger.warn {
                    "None of the parents that is linked to $child contain the child in the [$parentToChildrenLinkName] property. " +
                        "Will user just the first one: $firstParent"
                }
                firstParent
            }
            1 -> {
                val parentOwningChild = parentsOwningChild.single()
                logger.info {
                    "Only one parent $parentOwningChild contains the child $child. Fix the links."
                }
                parentOwningChild
            }
            else -> {
                val firstParent = parentsOwningChild.first()
                logger.warn {
                    "More then one parent of the $child contain the child. Will use the first one: $firstParent"
                }
                firstParent
            }
        }

        // Every parent, including the chosen one, is detached first, which clears both link
        // directions. Running setManyToOne before this loop would let the loop remove the chosen
        // link as well.
        parents.forEach {
            AggregationAssociationSemantics.removeOneToMany(it, parentToChildrenLinkName, childToParentLinkName, child)
        }
        AggregationAssociationSemantics.setManyToOne(parent, parentToChildrenLinkName, childToParentLinkName, child)
    }

    companion object : KLogging()
}
