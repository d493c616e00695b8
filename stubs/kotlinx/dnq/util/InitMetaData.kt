// Stand-in for kotlinx.dnq.util.initMetaData: builds the model metadata from the registered entity classes and runs
// each type's initEntityType once.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.query.metadata.AssociationEndMetaDataImpl
import jetbrains.exodus.query.metadata.EntityMetaDataImpl
import jetbrains.exodus.query.metadata.Index
import jetbrains.exodus.query.metadata.IndexField
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.exodus.query.metadata.PropertyMetaDataImpl
import jetbrains.exodus.query.metadata.PropertyType
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import kotlinx.dnq.XdHierarchyNode
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdPropertyKind
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlin.reflect.KProperty1

/**
 * Fills the store's model metadata (types with super and sub types, properties, association ends, unique and
 * composite indexes), then runs initEntityType of every type once, enum types first, in a write session.
 */
fun initMetaData(hierarchy: Map<String, XdHierarchyNode>, store: TransientEntityStore) {
    val model = store.modelMetaData as? ModelMetaDataImpl ?: ModelMetaDataImpl().also {
        (store as com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl).setModelMetaData(it)
    }
    val metaData = hierarchy.values.associateWith { node ->
        EntityMetaDataImpl(node.entityType.entityType, node.parentNode?.entityType?.entityType, node.isAbstract)
    }
    metaData.values.forEach { model.addEntityMetaData(it) }
    for ((node, emd) in metaData) {
        for (sp in node.simpleProperties.values) {
            val name = sp.dbPropertyName
            emd.addPropertyMetaData(when (sp.delegate.kind) {
                XdPropertyKind.BLOB -> PropertyMetaDataImpl(name, PropertyType.BLOB)
                XdPropertyKind.BLOB_STRING -> SimplePropertyMetaDataImpl(name, "String")
                XdPropertyKind.STRING -> SimplePropertyMetaDataImpl(name, "String")
                XdPropertyKind.BOOLEAN -> SimplePropertyMetaDataImpl(name, "boolean")
                XdPropertyKind.INT -> SimplePropertyMetaDataImpl(name, "int")
                XdPropertyKind.LONG -> SimplePropertyMetaDataImpl(name, "long")
                XdPropertyKind.DATETIME -> SimplePropertyMetaDataImpl(name, "datetime")
            })
            if (sp.delegate.unique) {
                emd.indexes.add(Index(emd.type, listOf(IndexField(name, true))))
            }
        }
        for (lp in node.linkProperties.values) {
            val target = lp.delegate.targetType?.let { hierarchy[it.entityType] }
                    ?: lp.delegate.oppositeProperty?.let { XdModel.findLinkProperty(it)?.owner }
                    ?: continue
            metaData[target]?.let { emd.addAssociationEndMetaData(AssociationEndMetaDataImpl(lp.dbPropertyName, it)) }
        }
        for (index in node.entityType.compositeIndices) {
            val fields = index.map { property ->
                val info = propertyInfo(node.entityClass, property as KProperty1<*, *>)
                IndexField(info.dbName, info.link == null)
            }
            emd.indexes.add(Index(emd.type, fields))
        }
    }
    val types = hierarchy.values.map { it.entityType }.distinct().sortedBy { if (it is XdEnumEntityType<*>) 0 else 1 }
    val current = store.threadSession
    val session = current ?: store.beginSession()
    try {
        types.forEach { it.initEntityType() }
        if (current == null) session.commit()
    } catch (t: Throwable) {
        if (current == null) session.abort()
        throw t
    }
}
