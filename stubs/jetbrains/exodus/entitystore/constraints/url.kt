// Stand-in for the entity store's url property constraint: only the members this project calls.
package jetbrains.exodus.entitystore.constraints

import com.jetbrains.teamsys.dnq.database.PropertyConstraint
import java.net.URL

@Suppress("ClassName")
open class url : PropertyConstraint<String>() {
    var message = "is not a valid URL"

    override fun isValid(value: String?): Boolean =
            value == null || try { URL(value).toURI(); true } catch (e: Exception) { false }

    override fun getExceptionMessage(propertyName: String, propertyValue: String?) =
            "$propertyName should be valid url but was $propertyValue"

    override fun getDisplayMessage(propertyName: String, propertyValue: String?) = message
}
