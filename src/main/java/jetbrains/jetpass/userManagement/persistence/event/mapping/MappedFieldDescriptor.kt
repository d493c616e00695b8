package jetbrains.jetpass.userManagement.persistence.event.mapping

/** Provides conversion factor between persistent entity and 'api' entity fields
 *
 * @property[persistentField] name of the XD property
 * @property[apiField] name of the getter in the 'api' data type
 */
open class MappedFieldDescriptor(persistentField: String, val apiField: String) : FieldDescriptor(persistentField) {
    /**
     * Renders both sides of the mapping, for example "login <-> getLogin" for a field stored as
     * "login".
     */
    override fun toString() = "$persistentField <-> $apiField"
}
