// Stand-in for the kotlinx.dnq link machinery (both ends kept in step, on-delete policies) and the multi-parent link
// classes: only the members this project calls.
package kotlinx.dnq.link

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdHierarchyNode
import kotlinx.dnq.XdLink
import kotlinx.dnq.XdLinkKind
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdToManyLink
import kotlinx.dnq.XdToOneLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlin.reflect.jvm.isAccessible
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty1

/**
 * The child side of a child type with several possible parent types: a nullable parent. The opposite field is the
 * parent's children link (XdMutableQuery of the child type).
 */
class XdManyChildrenToMultiParentLink<P : XdEntity>(
        oppositeEntityType: XdEntityType<P>,
        oppositeField: KProperty1<P, *>,
        dbPropertyName: String?
) : XdToOneLink<XdEntity, P, P?>(oppositeEntityType, oppositeField, dbPropertyName, XdLinkKind.PARENT, false, null, null)

/** The parent side of a to-many aggregation given by the child's parent property. */
class XdParentToManyChildrenLink<C : XdEntity>(
        childEntityType: XdEntityType<C>,
        oppositeField: KProperty1<C, *>,
        dbPropertyName: String?,
        required: Boolean
) : XdToManyLink<XdEntity, C>(childEntityType, oppositeField, dbPropertyName, XdLinkKind.CHILD, required, null, null)

object XdLinks {
    /** The opposite end of a link: its stored name, whether it holds many and its kind. */
    class End(val name: String, val toMany: Boolean, val kind: XdLinkKind)

    private val ends = ConcurrentHashMap<KProperty1<*, *>, End>()

    fun oppositeEnd(link: XdLink<*, *>): End? {
        val property = link.oppositeProperty ?: return null
        ends[property]?.let { return it }
        val found = XdModel.findLinkProperty(property) ?: return null
        return End(found.dbPropertyName, found.delegate.toMany, found.delegate.kind).also { ends[property] = it }
    }

    private fun Entity.linksTo(name: String, target: Entity) = getLinks(name).any { it == target }

    private fun removeOpposite(holder: Entity, opposite: End, source: Entity) {
        if (opposite.toMany) {
            holder.deleteLink(opposite.name, source)
        } else if (holder.getLink(opposite.name) == source) {
            holder.setLink(opposite.name, null)
        }
    }

    private fun addOpposite(target: Entity, opposite: End, name: String, source: Entity) {
        if (opposite.toMany) {
            target.addLink(opposite.name, source)
        } else {
            val previous = target.getLink(opposite.name)
            // a single child that another child replaces is left without its parent: an orphan, deleted
            if (previous != null && previous != source) {
                if (opposite.kind == XdLinkKind.CHILD) previous.toXd<XdEntity>().delete() else previous.deleteLink(name, target)
            }
            target.setLink(opposite.name, source)
        }
    }

    fun setOne(source: Entity, name: String, opposite: End?, target: Entity?) {
        val old = source.getLink(name)
        if (old == target) return
        if (old != null && opposite != null) {
            // the child this parent gives up is an orphan, deleted
            if (opposite.kind == XdLinkKind.PARENT) old.toXd<XdEntity>().delete() else removeOpposite(old, opposite, source)
        }
        source.setLink(name, target)
        if (target != null && opposite != null) addOpposite(target, opposite, name, source)
    }

    fun addMany(source: Entity, name: String, opposite: End?, target: Entity) {
        if (source.linksTo(name, target)) return
        source.addLink(name, target)
        if (opposite != null) addOpposite(target, opposite, name, source)
    }

    fun removeMany(source: Entity, name: String, opposite: End?, target: Entity) {
        source.deleteLink(name, target)
        if (opposite != null) removeOpposite(target, opposite, source)
    }

    /** Takes the removed entity out of the opposite end of its link to target; its own end stays readable. */
    private fun detachOpposite(removed: Entity, link: XdLink<*, *>, target: Entity) {
        if ((target as? TransientEntity)?.isRemoved == true) return
        oppositeEnd(link)?.let { removeOpposite(target, it, removed) }
    }

    private fun unlink(holder: Entity, link: XdLink<*, *>, name: String, target: Entity) {
        val opposite = oppositeEnd(link)
        if (link.toMany) removeMany(holder, name, opposite, target) else if (holder.getLink(name) == target) setOne(holder, name, opposite, null)
    }

    /** Marks the entity removed and runs its destructor; a throw from the destructor undoes the mark. */
    fun delete(xd: XdEntity) {
        val entity = xd.entity as TransientEntity
        if (entity.isRemoved) return
        val session = TransientSessionImpl.of(entity)
        session.markRemoved(entity)
        try {
            xd.destructor()
        } catch (t: Throwable) {
            session.unmarkRemoved(entity)
            throw t
        }
    }

    /**
     * The delegate of the link in the given entity's own instance: a FAIL_PER_* message may read that entity's
     * properties (the model keeps the delegates of a scan instance).
     */
    private fun instanceLink(holder: Entity, lp: XdHierarchyNode.LinkProperty): XdLink<*, *> = try {
        @Suppress("UNCHECKED_CAST")
        val property = lp.property as KProperty1<Any, *>
        property.isAccessible = true
        when (val d = property.getDelegate(holder.toXd<XdEntity>())) {
            is XdLink<*, *> -> d
            is XdPropertyCachedProvider<*, *, *> -> d.value as? XdLink<*, *> ?: lp.delegate
            else -> lp.delegate
        }
    } catch (e: Exception) {
        lp.delegate
    }

    private fun combine(a: OnDeletePolicy?, b: OnDeletePolicy?): OnDeletePolicy = when {
        a.isFail() -> a!!
        b.isFail() -> b!!
        a == OnDeletePolicy.CASCADE || b == OnDeletePolicy.CASCADE -> OnDeletePolicy.CASCADE
        else -> OnDeletePolicy.CLEAR
    }

    private fun OnDeletePolicy?.isFail() =
            this == OnDeletePolicy.FAIL || this is OnDeletePolicy.FAIL_PER_TYPE || this is OnDeletePolicy.FAIL_PER_ENTITY

    /**
     * Applies the policies of the links of a deleted entity: its own ends (onDelete, and onTargetDelete of the
     * opposite end) and the directed links of other types pointing at it (their onTargetDelete). Children go with
     * their parent; a FAIL policy keeps the link and is checked at flush. The removed entity keeps its own link
     * ends until the flush writes, so beforeFlush and the listeners can still read them.
     */
    fun processLinksOnDelete(xd: XdEntity) {
        val entity = xd.entity as TransientEntity
        val session = TransientSessionImpl.of(entity)
        val node = XdModel.nodeOf(entity) ?: return
        for (lp in node.thisAndSuperNodes.flatMap { it.linkProperties.values.asSequence() }.toList()) {
            val link = lp.delegate
            val name = lp.dbPropertyName
            val oppositeLp = link.oppositeProperty?.let { XdModel.findLinkProperty(it) }
            val targets = if (link.toMany) entity.getLinks(name).toList() else listOfNotNull(entity.getLink(name))
            for (target in targets) {
                val policy = when (link.kind) {
                    XdLinkKind.CHILD -> OnDeletePolicy.CASCADE
                    XdLinkKind.PARENT -> OnDeletePolicy.CLEAR
                    else -> combine(instanceLink(entity, lp).onDelete, oppositeLp?.let { instanceLink(target, it) }?.onTargetDelete)
                }
                when {
                    policy.isFail() -> session.addDeleteCheck(entity, target, entity, name, target, policy)
                    // a removed target keeps its end too
                    policy == OnDeletePolicy.CASCADE -> target.toXd<XdEntity>().delete()
                    else -> detachOpposite(entity, link, target)
                }
            }
        }
        for (lp in XdModel.allLinkProperties.filter { it.delegate.kind == XdLinkKind.DIRECTED }.toList()) {
            val targetType = lp.delegate.targetType ?: continue
            if (node.thisAndSuperNodes.none { it.entityType.entityType == targetType.entityType }) continue
            val name = lp.dbPropertyName
            val sources = session.getAll(lp.owner.entityType.entityType)
                    .filter { if (lp.delegate.toMany) it.linksTo(name, entity) else it.getLink(name) == entity }
                    .toList()
            for (source in sources) {
                val policy = instanceLink(source, lp).onTargetDelete ?: OnDeletePolicy.CLEAR
                when {
                    policy.isFail() -> session.addDeleteCheck(entity, source, source, name, entity, policy)
                    policy == OnDeletePolicy.CASCADE -> {
                        unlink(source, lp.delegate, name, entity)
                        source.toXd<XdEntity>().delete()
                    }
                    else -> unlink(source, lp.delegate, name, entity)
                }
            }
        }
    }
}
