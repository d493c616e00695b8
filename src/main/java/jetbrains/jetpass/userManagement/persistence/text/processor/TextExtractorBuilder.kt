/*
 * Holds the listened entity type and the property list shared by both extractor builders. prop
 * resolves a Kotlin property to its stored name and appends it with a tokenizer.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.getDBName

abstract class TextExtractorBuilder<ListenXD : XdEntity> constructor(
        listenEntityType: XdEntityType<out ListenXD>
) {

    @Suppress("UNCHECKED_CAST")
    val listenEntityType: XdEntityType<ListenXD> = listenEntityType as XdEntityType<ListenXD>

    protected val properties = ArrayList<IndexProperty>()

    fun prop(property: KProperty1<ListenXD, String?>, tokenizer: Tokenizer = Tokenizer.SPACE_TOKENIZER) {
        // Calling prop twice for one property adds two entries.
        properties.add(IndexProperty(property.getDBName(listenEntityType), tokenizer))
    }
}
