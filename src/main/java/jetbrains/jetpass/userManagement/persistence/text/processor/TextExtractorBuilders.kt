/*
 * Provides DSL entry points that create a builder, run the caller's block on it through apply and
 * return the built extractor. One form indexes an entity on itself, one indexes a linked target,
 * and one links user details to their user.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.filterIsInstance

fun <XD : XdEntity> textExtractor(
        entityType: XdEntityType<out XD>,
        init: SelfTextExtractorBuilder<XD>.() -> Unit
) : TextExtractor<XD, XD> {
    return SelfTextExtractorBuilder<XD>(entityType).apply(init).build()
}

fun <ListenXD : XdEntity, TargetXD : XdEntity> textExtractor(
        onChangeOf: XdEntityType<out ListenXD>,
        updateIndexFor: XdEntityType<out TargetXD>,
        init: LinkTextExtractorBuilder<ListenXD, TargetXD>.() -> Unit
) : TextExtractor<ListenXD, TargetXD> {
    return LinkTextExtractorBuilder<ListenXD, TargetXD>(onChangeOf, updateIndexFor).apply(init).build()
}

/**
 * Shortcut for simple text extractor for UserDetails classes
 */
fun <DetailsXD : XdBaseUserDetails> userDetailsTextExtractor(
        onChangeOf: XdEntityType<out DetailsXD>,
        init: TextExtractorBuilder<DetailsXD>.() -> Unit
) : TextExtractor<DetailsXD, XdUser> {
        return textExtractor(onChangeOf, XdUser) {
            // The details query is narrowed to the onChangeOf type, so other kinds of details are
            // not sources.
            sources = { it.details.filterIsInstance(onChangeOf) }
            target = { it.user }
            // init runs last, and its receiver type exposes only prop and listenEntityType, so it
            // cannot replace sources or target.
            init()
        }
}
