package jetbrains.jetpass.userManagement.persistence.event.mapping

class IgnoredFieldDescriptor(persistentField: String) : FieldDescriptor(persistentField) {

    override fun toString(): String {
        // Appends an ignored marker so these descriptors stand out when printed.
        return "$persistentField [ignored]"
    }
}
