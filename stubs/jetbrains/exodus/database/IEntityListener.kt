// Stand-in for the DNQ legacy entity listener (the type asLegacyListener gives and the events multiplexer takes).
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity

interface IEntityListener<in T : Entity> {
    fun addedSync(added: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSync(removed: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun updatedSyncAfterConstraints(old: T, current: T) {}
}
