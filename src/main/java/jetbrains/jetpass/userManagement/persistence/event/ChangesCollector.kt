/*
 * Converts one Exodus entity change into a list of per-field change records, each naming the
 * field, its model type, and its old and new values. The public entry points pick a TypeDescriptor
 * and dispatch on the change type. Add and update compare the pre-change snapshot with the current
 * entity, while remove reports every link and property of the snapshot with no new value. Each
 * field is mapped through a FieldDescriptor that can drop it or mask its value. Field types come
 * from the model metadata of SpringStoreContainer.store, which must be set before any change is
 * collected.
 */
package jetbrains.jetpass.userManagement.persistence.event

import com.jetbrains.teamsys.dnq.database.ReadonlyTransientEntityImpl

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.LinkChange
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.ReadOnlyPersistentEntity
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import jetbrains.jetpass.userManagement.persistence.event.mapping.FieldDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.IgnoredFieldDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.SecretFieldDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor

import mu.KLogging

class ChangesCollector(val typeDescriptorManager: EventTypeDescriptorManager) {

    /**
     * The descriptor is looked up by the snapshot's entity type. If no descriptor exists, every
     * field falls back to IgnoredFieldDescriptor, so the result is an empty list.
     */
    fun getFieldChanges(change: TransientEntityChange, ignoredFields: List<String>) : List<FieldChangeData> {
        val type = change.snapshotEntity.type
        val typeDescriptor = typeDescriptorManager.getDescriptorForEntityType(type)

        return getFieldChanges(change, typeDescriptor, ignoredFields)
    }

    fun getFieldChanges(change: TransientEntityChange, typeDescriptor: TypeDescriptor?, ignoredFields: List<String>) : List<FieldChangeData> {
        // Any change type other than ADD, UPDATE or REMOVE yields an empty list.
        return when (change.changeType) {
            EntityChangeType.ADD,
            EntityChangeType.UPDATE -> collectCreateOrUpdateChanges(change, typeDescriptor, ignoredFields)
            EntityChangeType.REMOVE -> collectRemoveChanges(change, typeDescriptor, ignoredFields)
            else -> listOf()
        }
    }

    private fun collectCreateOrUpdateChanges(change: TransientEntityChange, typeDescriptor: TypeDescriptor?, ignoredFields: List<String>) : List<FieldChangeData> {
        val old = change.snapshotEntity
        val cur = change.transientEntity

        // Only the changed links and changed properties are examined. Link records come before
        // property records in the returned list.
        val linkChanges = getUpdateLinkChanges(old, typeDescriptor, change.changedLinksDetaled, ignoredFields)
        val propertiesChanges = getPropertiesChanges(old, cur, typeDescriptor, change.changedProperties.orEmpty(), ignoredFields)

        return  (linkChanges + propertiesChanges).toList()
    }

    private fun collectRemoveChanges(change: TransientEntityChange, typeDescriptor: TypeDescriptor?, ignoredFields: List<String>) : List<FieldChangeData> {
        val old = change.snapshotEntity

        val linkChanges = getRemoveEntityLinkChanges(old, typeDescriptor, ignoredFields)
        // All property names of the snapshot are reported, not only changed ones. Passing null as
        // the new entity leaves every new value null.
        val propertiesChanges = getPropertiesChanges(old, null, typeDescriptor, old.propertyNames, ignoredFields)

        return  (linkChanges + propertiesChanges).toList()
    }

    private fun getUpdateLinkChanges(oldEntity: Entity, typeDescriptor: TypeDescriptor?, changedLinks: Map<String, LinkChange>?, ignoredFields: List<String>) : List<FieldChangeData> {
        // A null map of changed links means there are no link records.
        val linkChanges = changedLinks?.values ?: return emptyList()
        val result = mutableListOf<FieldChangeData>()
        for (linkChange in linkChanges) {
            val removedEntities = linkChange.removedEntities?.asSequence().orEmpty()
            // Deleted targets are rebuilt against the snapshot transaction so their pre-change
            // state can be read. Removed targets are used as given.
            val deletedEntities = if (linkChange.deletedEntities != null) {
                linkChange.deletedEntities.toSnapshotEntities(oldEntity)
            } else {
                emptySequence()
            }

            val removed = removedEntities + deletedEntities
            val fieldDescriptor = resolveFieldDescriptor(typeDescriptor, linkChange.linkName)
            // At most one record is produced per changed link, and it covers both the removed and
            // the added side.
            handleLinksChange(oldEntity, removed.toList(), linkChange.addedEntities, fieldDescriptor, ignoredFields)?.let(result::add)
        }
        return result
    }

    private fun getRemoveEntityLinkChanges(oldEntity: Entity, typeDescriptor: TypeDescriptor?, ignoredFields: List<String>) : Sequence<FieldChangeData> {
        return oldEntity.linkNames.asSequence().mapNotNull {
            val fieldDescriptor = resolveFieldDescriptor(typeDescriptor, it)
            // On removal, every entity the snapshot links to is reported as removed, and the added
            // side is null.
            handleLinksChange(oldEntity, oldEntity.getLinks(it), null, fieldDescriptor, ignoredFields)
        }
    }

    private fun getPropertiesChanges(oldEntity: Entity, newEntity: Entity?, typeDescriptor: TypeDescriptor?, propertyNames: Iterable<String>, ignoredFields: List<String>) : Sequence<FieldChangeData> {
        return propertyNames.asSequence().mapNotNull {
            val fieldDescriptor = resolveFieldDescriptor(typeDescriptor, it)
            handlePropertyChange(oldEntity, newEntity, fieldDescriptor, ignoredFields)
        }
    }

    private fun resolveFieldDescriptor(typeDescriptor: TypeDescriptor?, persistentFieldName: String) : FieldDescriptor {
        // Fields the descriptor does not know become IgnoredFieldDescriptor, which isIgnored
        // always rejects.
        return typeDescriptor?.getFieldDescriptor(persistentFieldName) ?: IgnoredFieldDescriptor(persistentFieldName)
    }

    private fun handlePropertyChange(oldEntity: Entity,
                                     newEntity: Entity?,
                                     fieldDescriptor: FieldDescriptor,
                                     ignoredFields: List<String>) : FieldChangeData? {
        // Blob fields are read as strings, and all other fields through getProperty.
        fun getSimpleProperty(e: Entity, name: String) : Comparable<*>? {
            return if (e.blobNames.contains(name)) e.getBlobString(name) else e.getProperty(name)
        }

        if (isIgnored(fieldDescriptor, ignoredFields)) {
            return null
        }

        val propertyName = fieldDescriptor.persistentField
        val isSecret = fieldDescriptor is SecretFieldDescriptor

        // Masking happens only after the null check. A secret value "abc" becomes "***", while an
        // absent value stays null, so a set-or-cleared change remains visible.
        val oldVal = getSimpleProperty(oldEntity, propertyName)?.let { if (isSecret) "***" else it }
        val newVal =  newEntity?.let { getSimpleProperty(it, propertyName) }?.let {if (isSecret) "***" else it }

        // Metadata is read from the current entity when there is one, and otherwise from the
        // snapshot.
        val fieldType = getFieldType(newEntity ?: oldEntity, propertyName, true)

        // Properties without simple property metadata, and so without a primitive type name,
        // produce no record.
        if (fieldType != null) {
            return PropertyChangeData(propertyName, fieldType, oldVal, newVal)
        }
        return null
    }

    /**
     * Each entity is rebuilt by id as a read-only view bound to the sample's snapshot transaction.
     * If the sample is not a ReadonlyTransientEntityImpl, all entities are dropped after a
     * warning.
     */
    private fun Iterable<TransientEntity>.toSnapshotEntities(sampleSnapshotEntity: Entity) : Sequence<TransientEntity> {
        return if (sampleSnapshotEntity is ReadonlyTransientEntityImpl) {
            val snapshot = sampleSnapshotEntity.persistentEntity.transaction
            val store = sampleSnapshotEntity.store

            this.asSequence().map { ReadonlyTransientEntityImpl(
                null,
                ReadOnlyPersistentEntity( snapshot, it.persistentEntity.id),
                store) }
        } else {
            logger.warn("$sampleSnapshotEntity is not a snapshot entity")
            emptySequence()
        }
    }

    private fun handleLinksChange(target: Entity,
                                  removed: Iterable<Entity>,
                                  added: Iterable<Entity>?,
                                  fieldDescriptor: FieldDescriptor,
                                  ignoredFields: List<String>) : FieldChangeData? {
        // A record is built only for a non-ignored link with at least one removed or added entity.
        // For example, an empty removed side with a null added side returns null.
        if (!isIgnored(fieldDescriptor, ignoredFields)
            && (removed.any() || added?.any() ?: false)) {

            val linkName = fieldDescriptor.persistentField

            // For links, the type is the entity type at the opposite end of the association.
            val fieldType = getFieldType(target, linkName, false)

            if (fieldType != null) {
                return LinkChangeData.fromEntityDataIterable(linkName, fieldType, removed, added)
            }
        }

        return null
    }

    private fun isIgnored(fieldDescriptor: FieldDescriptor, ignoredFields: List<String>) : Boolean {
        // A field is ignored if it is an internal link, is named by the caller, or has no
        // descriptor mapping.
        return INTERNAL_FIELDS.contains(fieldDescriptor.persistentField)
                || ignoredFields.contains(fieldDescriptor.persistentField)
                || fieldDescriptor is IgnoredFieldDescriptor
    }

    private fun getFieldType(entity: Entity, fieldName: String, simple: Boolean) : String? {
        val store = SpringStoreContainer.store
        // Missing model metadata is treated as a setup error and throws, rather than silently
        // dropping fields.
        val metaData = store.modelMetaData ?: throw IllegalStateException("ModelMetaData is undefined for TransientEntityStore")

        val emd = metaData.getEntityMetaData(entity.type)

        // If the entity type has no metadata, the result is null and the field is skipped.
        return if (simple) {
            (emd?.getPropertyMetaData(fieldName) as? SimplePropertyMetaDataImpl)?.primitiveTypeName
        } else {
            emd?.getAssociationEndMetaData(fieldName)?.oppositeEntityMetaData?.type
        }
    }

    companion object : KLogging() {
        /**
         * These parent/child link names are always excluded, whatever the caller passes in
         * ignoredFields.
         */
        private val INTERNAL_FIELDS = setOf(
            "__PARENT_TO_CHILD_LINK_NAME__",
            "__CHILD_TO_PARENT_LINK_NAME__")
    }
}
