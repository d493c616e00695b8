package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.bean

import kotlinx.dnq.StoreContainer

/**
 * The store of the entity types: the Spring bean "transientEntityStore", read at each use.
 */
object SpringStoreContainer : StoreContainer {
    private val transientEntityStore by bean<TransientEntityStore>()

    /**
     * Nothing is kept here; each access goes through the delegated bean.
     */
    override val store: TransientEntityStore
        get() = transientEntityStore
}
