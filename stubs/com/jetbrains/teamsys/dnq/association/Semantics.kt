// Stand-in for the DNQ association semantics used by the migrations on raw entities: only the members this project
// calls.
package com.jetbrains.teamsys.dnq.association

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdLinkKind
import kotlinx.dnq.XdModel
import org.joda.time.DateTime
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object PrimitiveAssociationSemantics {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(e: Entity?, propertyName: String, propertyType: Class<T>, nullValue: T?): T? {
        val value = e?.getProperty(propertyName) ?: return nullValue
        return (if (propertyType == DateTime::class.java && value is Long) DateTime(value) else value) as T?
    }

    @JvmStatic
    fun get(e: Entity?, propertyName: String, nullValue: Any?): Any? = e?.getProperty(propertyName) ?: nullValue

    /** Sets the property; null deletes it. */
    @JvmStatic
    fun set(e: Entity?, propertyName: String, propertyValue: Comparable<*>?) {
        if (e == null) return
        val value = if (propertyValue is DateTime) propertyValue.millis else propertyValue
        if (value == null) e.deleteProperty(propertyName) else e.setProperty(propertyName, value)
    }

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun set(e: Entity?, propertyName: String, propertyValue: Comparable<*>?, clazz: Class<*>) = set(e, propertyName, propertyValue)

    @JvmStatic
    fun getBlob(e: Entity?, blobName: String): InputStream? = e?.getBlob(blobName)

    private val sequences = ConcurrentHashMap<String, AtomicLong>()

    /** The next value of a sequence kept in a property of the entity; not rolled back. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun incSequenceValue(session: TransientStoreSession, e: Entity, sequenceName: String): Long {
        val key = "${e.id}/$sequenceName"
        val counter = sequences.computeIfAbsent(key) { AtomicLong((e.getProperty(sequenceName) as Long?) ?: -1L) }
        val next = counter.incrementAndGet()
        (session as TransientSessionImpl).persistent(e.id)?.setProperty(sequenceName, next)
        return next
    }
}

object AssociationSemantics {
    @JvmStatic
    fun getToMany(e: Entity?, linkName: String): Iterable<Entity> = e?.getLinks(linkName)?.toList() ?: emptyList()

    @JvmStatic
    fun getToOne(e: Entity?, linkName: String): Entity? = e?.getLink(linkName)
}

object DirectedAssociationSemantics {
    @JvmStatic
    fun setToOne(source: Entity?, linkName: String, target: Entity?) {
        source?.setLink(linkName, target)
    }

    @JvmStatic
    fun createToMany(source: Entity?, linkName: String, target: Entity?) {
        if (source != null && target != null) source.addLink(linkName, target)
    }
}

object AggregationAssociationSemantics {
    /** The parent of a child, through any of the parent links of its type. */
    @JvmStatic
    fun getParent(child: Entity?): Entity? {
        if (child == null) return null
        val node = XdModel[child.type] ?: return null
        return node.thisAndSuperNodes.flatMap { it.linkProperties.values.asSequence() }
                .filter { it.delegate.kind == XdLinkKind.PARENT }
                .mapNotNull { child.getLink(it.dbPropertyName) }
                .firstOrNull()
    }

    @JvmStatic
    fun setManyToOne(parent: Entity?, parentToChildLinkName: String, childToParentLinkName: String, child: Entity) {
        val oldParent = child.getLink(childToParentLinkName)
        oldParent?.deleteLink(parentToChildLinkName, child)
        if (parent == null) {
            child.setLink(childToParentLinkName, null)
        } else {
            parent.addLink(parentToChildLinkName, child)
            child.setLink(childToParentLinkName, parent)
        }
    }

    @JvmStatic
    fun removeOneToMany(parent: Entity?, parentToChildLinkName: String, childToParentLinkName: String, child: Entity) {
        parent?.deleteLink(parentToChildLinkName, child)
        if (child.getLink(childToParentLinkName) == parent) child.setLink(childToParentLinkName, null)
    }

    /** Removes all children of the link from the parent. */
    @JvmStatic
    fun clearOneToMany(parent: Entity?, parentToChildLinkName: String) {
        parent?.deleteLinks(parentToChildLinkName)
    }
}
