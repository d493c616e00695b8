/*
 * Sealed base for descriptors that name a persistent field; subclasses stay in this package and
 * module.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

sealed class FieldDescriptor(val persistentField: String)
