/*
 * Builds a text extractor that indexes an entity on itself, so each changed entity is its own
 * index target.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class SelfTextExtractorBuilder<XD : XdEntity>(entityType: XdEntityType<out XD>) : TextExtractorBuilder<XD>(entityType) {

    fun build(): TextExtractor<XD, XD> = object : TextExtractor<XD, XD> {
        override val listenEntityType: XdEntityType<XD> = this@SelfTextExtractorBuilder.listenEntityType
        override val properties: ArrayList<IndexProperty> = this@SelfTextExtractorBuilder.properties
        // Target type equals the listened type, which is what lets getIndexTarget return its
        // argument unchanged.
        override val targetEntityType: XdEntityType<XD> = this@SelfTextExtractorBuilder.listenEntityType
        override fun getIndexTarget(xd: XD): XD = xd
        // Exactly one source, the target itself, since listening and indexing happen on the same
        // entity.
        override fun getIndexSources(xdTarget: XD): Sequence<XD> = sequenceOf(xdTarget)
        override fun toString(): String = "TextExtractor[${listenEntityType.entityType} -> ${targetEntityType.entityType}]"
    }
}
