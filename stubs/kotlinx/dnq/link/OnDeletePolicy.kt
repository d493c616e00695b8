// Stand-in for kotlinx.dnq.link.OnDeletePolicy: only the members this project calls.
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity

sealed class OnDeletePolicy {
    /** Unlink only. */
    object CLEAR : OnDeletePolicy()

    /** Delete the other side too. */
    object CASCADE : OnDeletePolicy()

    /** Forbid the delete while the link exists. */
    object FAIL : OnDeletePolicy()

    /** Forbid the delete; the message gets the linked and the removed entity. */
    class FAIL_PER_TYPE(val message: (linkedEntity: XdEntity, removedEntity: XdEntity) -> String) : OnDeletePolicy()

    /** Forbid the delete; the message gets the linked entity. */
    class FAIL_PER_ENTITY(val message: (linkedEntity: XdEntity) -> String) : OnDeletePolicy()
}
