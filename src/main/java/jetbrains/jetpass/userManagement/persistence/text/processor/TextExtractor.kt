package jetbrains.jetpass.userManagement.persistence.text.processor

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * Tells which text of which entities goes into the text index of a target entity: the properties
 * of the listened entities are indexed under the target they lead to.
 */
interface TextExtractor<ListenXD : XdEntity, TargetXD : XdEntity> {
    /**
     * This is the type whose properties are read. getIndexTarget maps each entity of it to one
     * target.
     */
    val listenEntityType: XdEntityType<ListenXD>
    val targetEntityType: XdEntityType<TargetXD>
    /**
     * These properties of a listened entity are copied into the target's index.
     */
    val properties: List<IndexProperty>

    /**
     * The entity whose index the text of xd goes into.
     */
    fun getIndexTarget(xd: ListenXD): TargetXD

    /**
     * Every listened entity whose text goes into the index of xdTarget.
     */
    fun getIndexSources(xdTarget: TargetXD): Sequence<ListenXD>
}
