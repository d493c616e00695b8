package jetbrains.jetpass.userManagement.persistence.event.mapping

/**
 * Special field type for passwords.
 */
class SecretFieldDescriptor(persistentField: String, apiField: String) : MappedFieldDescriptor(persistentField, apiField)
