package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.XdManyChildrenToMultiParentLink
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType
import kotlinx.dnq.xdRequiredStringProp

abstract class XdFieldChange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldChange>("FieldChange", SpringStoreContainer)

    /**
     * Name of the changed field.
     */
    var fieldName by xdRequiredStringProp()

    /**
     * Parent event, if current change is a top-level change
     */
    var event: XdEvent? by XdPropertyCachedProvider {
        /**
         * Each link is built once by the cached provider and is paired with XdEvent.changes, so
         * setting either side keeps the other in sync.
         */
        XdManyChildrenToMultiParentLink(XdEvent::class.entityType, XdEvent::changes, null)
    }

    /**
     * Parent field change, if the current change describes a sub-change of an aggregated change
     */
    var parentChange: XdAggregationChange? by XdPropertyCachedProvider {
        XdManyChildrenToMultiParentLink(XdAggregationChange::class.entityType, XdAggregationChange::childChanges, null)
    }

    /**
     * XdField type as a string, used to create the data structure describing change
     */
    abstract val fieldType: String?

    /**
     * Returns an object describing any field change.
     */
    abstract fun getDescriptor(): FieldChangeData

    /**
     * Return metadata of the entity type the change belongs to
     */
    protected val entityMetaData: EntityMetaData?
        get() {
            // The owning entity type comes from the parent event first, falling back to the parent
            // aggregation change's fieldType; a change with neither parent fails here with an
            // error.
            val entityType = event?.entityType
                ?: parentChange?.fieldType
        ?: error("FieldChange has neither parent Event nor parent change")
            // Both a missing parent and missing model metadata throw, so the property only returns
            // null when the metadata has no entry for the resolved type.
            val modelMetaData = Companion.entityStore.modelMetaData
            ?: error("ModelMetaData is undefined for the entityStore")
            return modelMetaData.getEntityMetaData(entityType)
        }

}
