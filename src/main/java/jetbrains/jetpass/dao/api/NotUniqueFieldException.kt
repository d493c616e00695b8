/*
 * Write error with the message "Entity.field must be unique" and a null code.
 */
package jetbrains.jetpass.dao.api

class NotUniqueFieldException(entityName: String, fieldName: String) :
    DataWriteException("$entityName.$fieldName must be unique")
