package jetbrains.jetpass.userManagement.persistence.event.mapping

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KClass

/**
 * Runs body against a fresh builder, then returns the result of build().
 */
inline fun <XD : XdEntity, I : Any> buildTypeDescriptor(
    source: XdEntityType<XD>,
    target: KClass<I>,
    body: TypeDescriptorBuilder<XD, I>.() -> Unit
) = TypeDescriptorBuilder(source, target).apply(body).build()
