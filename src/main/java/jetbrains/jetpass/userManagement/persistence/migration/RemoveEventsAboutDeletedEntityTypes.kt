/*
 * Deletes event descriptors whose typeId is no longer the id of any entity type in the persistent
 * store. It gathers the distinct typeIds of all descriptors, removes the id of every entity type
 * the store still lists, and then deletes the remaining descriptors in packs using the top-level
 * doUnit.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdDescriptor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

@Suppress("unused", "LoopToCallChain")
class RemoveEventsAboutDeletedEntityTypes : MigrationImpl() {
    override fun apply() {
        val typeIds = XdDescriptor.all().asSequence().map { it.typeId }
                .toMutableSet()
        val txn = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
        val store = txn.store
        val entityTypes = store.getEntityTypes(txn)
        for (entityType in entityTypes) {
            // After this loop, typeIds holds only the ids that no current entity type maps to.
            typeIds.remove(store.getEntityTypeId(txn, entityType, false))
        }
        for (typeId in typeIds) {
            // Each pack deletes what it matched, so the re-run query shrinks until it returns
            // nothing.
            doUnit("Removed %d events referencing entityType: $typeId",{
                XdDescriptor.query(XdDescriptor::typeId eq typeId)
            }) {
                it.delete()
            }
        }
    }
}
