/*
 * Clears the stored parent-child link bookkeeping from avatar entities, one batch per unit. Each
 * unit finds avatars that still carry the parent-to-child name property. It deletes the links in
 * both directions, removes both name properties, then flushes the transaction.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import mu.KLogging

class ClearJPAvatarAssociation : MigrationImpl() {

    override fun apply() {
        RefactoringUtil.doUnit("Processed %d avatars") { skip, take ->
            RefactoringUtil.forceTxnUpgrade()
            val txn = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction

            val avatars = txn.findWithProp(
                XdGravatar.entityType,
                PARENT_TO_CHILD_LINK_NAME
            )

            // The lambda always ends with true, so the count equals the number of avatars cleared
            // in this unit.
            avatars.take(take).count { avatar ->
                val parentToChildLinkName = avatar.getProperty(PARENT_TO_CHILD_LINK_NAME) as String
                val childToParentLinkName = avatar.getProperty(CHILD_TO_PARENT_LINK_NAME) as String

                // The link names come from the avatar's own properties. When there is no parent,
                // only the parent-side deletion is skipped.
                val parent = avatar.getLink(childToParentLinkName)
                logger.warn { "Clearing ${avatar.type}.$childToParentLinkName" }

                if (parent != null) {
                    logger.warn { "Clearing ${parent.type}.$parentToChildLinkName" }
                    parent.deleteLink(parentToChildLinkName, avatar)
                }

                avatar.deleteLinks(childToParentLinkName)
                // Removing the property the query filters on takes this avatar out of later
                // findWithProp results.
                avatar.deleteProperty(PARENT_TO_CHILD_LINK_NAME)
                avatar.deleteProperty(CHILD_TO_PARENT_LINK_NAME)
                true
            }.also {
                // Writes this unit's deletions to the store before the next unit queries again.
                txn.flush()
            }
        }
    }

    companion object : KLogging() {
        private const val CHILD_TO_PARENT_LINK_NAME = "__CHILD_TO_PARENT_LINK_NAME__"
        private const val PARENT_TO_CHILD_LINK_NAME = "__PARENT_TO_CHILD_LINK_NAME__"
    }

}
