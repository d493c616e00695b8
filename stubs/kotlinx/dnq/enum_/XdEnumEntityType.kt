// Stand-in for kotlinx.dnq.enum_ (enum entity types and enumField): only the members this project calls.
package kotlinx.dnq.enum_

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class XdEnumEntityType<XD : XdEnumEntity>(
        entityType: String? = null,
        storeContainer: StoreContainer
) : XdNaturalEntityType<XD>(entityType, storeContainer) {

    constructor(storeContainer: StoreContainer) : this(null, storeContainer)

    internal class EnumField<XD>(val name: String, val init: XD.() -> Unit)

    internal val enumFields = mutableListOf<EnumField<XD>>()

    inner class EnumFieldDelegate(private val name: String?, private val init: XD.() -> Unit) {
        operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, XD> {
            val constName = name ?: property.name
            enumFields.add(EnumField(constName, init))
            return ReadOnlyProperty { _, _ -> get(constName) }
        }
    }

    /** A persisted constant named after the property. */
    fun enumField(init: XD.() -> Unit): EnumFieldDelegate = EnumFieldDelegate(null, init)

    /** A persisted constant with the given name. */
    fun enumField(name: String, init: XD.() -> Unit): EnumFieldDelegate = EnumFieldDelegate(name, init)

    private fun find(constName: String): XD? {
        val session = TransientSessionImpl.current(entityStore)
        return session.getAll(entityType)
                .firstOrNull { it.getProperty(XdEnumEntity.ENUM_NAME_PROPERTY) == constName }
                ?.toXd()
    }

    fun get(constName: String): XD =
            find(constName) ?: throw IllegalStateException("Enum constant $entityType.$constName is not initialized")

    /** Creates the missing constants and runs each init block. */
    override fun initEntityType() {
        super.initEntityType()
        for (field in enumFields) {
            val xd = find(field.name) ?: new {
                entity.setProperty(XdEnumEntity.ENUM_NAME_PROPERTY, field.name)
            }
            xd.(field.init)()
        }
    }
}
