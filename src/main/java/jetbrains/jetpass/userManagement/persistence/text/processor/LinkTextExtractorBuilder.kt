/*
 * Builds a text extractor that watches one entity type but indexes another: a changed listened
 * entity maps to its target through target, and a target expands back to its listened entities
 * through sources. The built extractor reads both lambdas only when its methods run. So an
 * unassigned one fails at that call, not at build.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

class LinkTextExtractorBuilder<ListenXD : XdEntity, TargetXD : XdEntity>(
        listenEntityType: XdEntityType<out ListenXD>,
        targetEntityType: XdEntityType<out TargetXD>
) : TextExtractorBuilder<ListenXD>(listenEntityType) {

    @Suppress("UNCHECKED_CAST")
    val targetEntityType: XdEntityType<TargetXD> = targetEntityType as XdEntityType<TargetXD>
    lateinit var sources: (TargetXD) -> XdQuery<ListenXD>
    lateinit var target: (ListenXD) -> TargetXD

    fun build(): TextExtractor<ListenXD, TargetXD> = object : TextExtractor<ListenXD, TargetXD> {
        override val listenEntityType: XdEntityType<ListenXD> = this@LinkTextExtractorBuilder.listenEntityType
        override val targetEntityType: XdEntityType<TargetXD> = this@LinkTextExtractorBuilder.targetEntityType
        // The extractor holds the builder's own list, so prop calls made after build still change
        // what it indexes.
        override val properties: ArrayList<IndexProperty> = this@LinkTextExtractorBuilder.properties
        override fun getIndexTarget(xd: ListenXD): TargetXD = target(xd)
        // The query is only turned into a sequence here, so the sources are read each time this is
        // called.
        override fun getIndexSources(xdTarget: TargetXD): Sequence<ListenXD> = sources(xdTarget).asSequence()
        override fun toString(): String = "TextExtractor[${listenEntityType.entityType} -> ${targetEntityType.entityType}]"
    }
}
