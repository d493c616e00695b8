package jetbrains.jetpass.userManagement.persistence.event.mapping

/** Provides conversion factor between persistent entity and 'api' entity types
 *
 * @property[persistentType] name of the XD entity type
 * @property[apiType] class of the 'api' entity type
 */
open class TypeDescriptor(
    val persistentType: String,
    val apiType: Class<*>,
    fields: List<FieldDescriptor>
) {
    /**
     * Keyed by persistent field name; if two descriptors share a name, the later one in the list
     * wins.
     */
    private val field2descriptor = fields.associateBy { it.persistentField }

    open fun getFieldDescriptor(persistentFieldName: String): FieldDescriptor? = field2descriptor[persistentFieldName]
}
