// Stand-in for kotlinx.dnq.creator: only the members this project calls.
package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull

/** The first entity of the query, or a new one made by init. */
fun <XD : XdEntity> XdEntityType<XD>.findOrNew(query: XdQuery<XD>, init: XD.() -> Unit): XD =
        query.firstOrNull() ?: new(init)
