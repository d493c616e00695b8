package jetbrains.jetpass.userManagement.persistence.event

import javax.inject.Inject

import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor

import org.springframework.stereotype.Component

/**
 * Finds the TypeDescriptor of an entity type among all TypeDescriptor beans (EventMappingConfig,
 * SettingsEventMappingConfig). If two descriptors name the same entity type, the later one wins.
 */
@Component("eventTypeDescriptorManager")
class EventTypeDescriptorManager @Inject constructor(descriptors: List<TypeDescriptor>) {
    /**
     * Built once from the beans injected at construction. associateBy keeps the last descriptor
     * for a duplicate type.
     */
    private val entityType2descriptor = descriptors.associateBy { it.persistentType }

    /**
     * Null for an entity type no descriptor is built for.
     */
    fun getDescriptorForEntityType(entityType: String): TypeDescriptor? = entityType2descriptor[entityType]
}
