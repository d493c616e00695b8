/*
 * Recounts users after any store flush that adds or removes a user entity or changes a user's
 * banned property, by asking the user count updater to count again. The listener registers itself
 * with the events multiplexer after construction and unregisters before destruction, so flushes
 * only reach it between init and destroy.
 */
package jetbrains.jetpass.userManagement.usage

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dnq.HubEventsMultiplexer
import jetbrains.jetpass.dnq.TransientStoreSessionAdapter
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

import org.springframework.stereotype.Component

@Component
open class UserCountUpdateListener @Inject constructor(val eventsMultiplexer: HubEventsMultiplexer) : TransientStoreSessionAdapter() {

    private val userCountUpdater by bean<UserCountUpdater>()

    @PostConstruct
    fun init() {
        eventsMultiplexer.addTransientStoreSessionListener(this)
    }

    @PreDestroy
    fun destroy() {
        eventsMultiplexer.removeTransientStoreSessionListener(this)
    }

    /**
     * Runs after a session flush and triggers at most one recount per flush, however many users
     * changed in it.
     */
    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        if (isUserCountChanged(session, changedEntities)) {
            userCountUpdater.updateUserCount()
        }
    }

    // The user count changes when a user is added, removed or has its banned flag updated
    private fun isUserCountChanged(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>): Boolean {
        // Without model metadata the entity types can't be matched, so no recount happens.
        val modelMetaData = session.store.modelMetaData ?: return false
        val bannedPropertyName = XdBaseUser::banned.getDBName(XdBaseUser::class.entityType)
        return changedEntities.asSequence()
                .filter {
                    // An entity counts as a user if its type is XdBaseUser or a subtype that lists
                    // it among thisAndSuperTypes; types with no metadata are skipped.
                    val entityMetaData = modelMetaData.getEntityMetaData(it.transientEntity.type)
                    entityMetaData != null && entityMetaData.thisAndSuperTypes.contains(XdBaseUser.entityType)
                }
                .any {
                    when (it.changeType) {
                        EntityChangeType.ADD,
                        EntityChangeType.REMOVE -> true
                        // A null changedProperties is treated as empty, so an update that leaves
                        // banned untouched, such as a rename, triggers no recount.
                        EntityChangeType.UPDATE -> (it.changedProperties ?: emptySet()).contains(bannedPropertyName)
                    }
                }
    }
}
