// Stand-in for the DNQ property constraint base class: only the members this project calls.
package com.jetbrains.teamsys.dnq.database

abstract class PropertyConstraint<T> {
    abstract fun isValid(value: T?): Boolean

    abstract fun getExceptionMessage(propertyName: String, propertyValue: T?): String

    abstract fun getDisplayMessage(propertyName: String, propertyValue: T?): String
}
