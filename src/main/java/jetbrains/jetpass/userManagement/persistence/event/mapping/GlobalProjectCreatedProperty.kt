/*
 * A hand-written mutable property reference for the created property of XdGlobalProject, whose
 * value is a Joda DateTime. It supplies the name, getter descriptor and owner, and it reads or
 * writes through the receiver.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import org.joda.time.DateTime

internal object GlobalProjectCreatedProperty : MutablePropertyReference1() {

    override val name: String
        get() = "created"

    /**
     * The JVM descriptor of the created getter: no arguments, returning org.joda.time.DateTime.
     */
    override fun getSignature(): String = "getCreated()Lorg/joda/time/DateTime;"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(XdGlobalProject::class.java)

    override fun get(receiver: Any?): Any? = (receiver as XdGlobalProject).created

    /**
     * The cast throws on null or on any value that is not a DateTime.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdGlobalProject).created = value as DateTime
    }
}
