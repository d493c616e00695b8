/*
 * Write error with the message "Entity.field must not be empty" and a null code.
 */
package jetbrains.jetpass.dao.api

class EmptyFieldException(entityName: String, fieldName: String) :
    DataWriteException("$entityName.$fieldName must not be empty")
