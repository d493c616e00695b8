package jetbrains.jetpass.userManagement.persistence.migration

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty

/**
 * Moves groups from the legacy `headerVisibleGroups` link of a service to its viewers.
 */
class RenameServiceVisibleGroups : MigrationImpl() {

    /**
     * Read by name through the raw entity rather than through an XdService property.
     */
    val LEGACY_PROPERTY = "headerVisibleGroups"

    override fun apply() {
        XdService.all().asSequence().forEach { service ->
            val xdGroups = service.entity.getLinks(LEGACY_PROPERTY).asQuery(XdBaseUserGroup)
            // Services with no legacy groups are skipped, so their viewers and raw link stay
            // untouched.
            if (xdGroups.isNotEmpty()) {
                // Convert to viewer groups.
                service.viewers.addAll(xdGroups)

                // Clear the legacy link on the persistent entity.
                val session = DnqUtils.getCurrentTransientSession() as TransientSessionImpl
                // The link is cleared on the underlying persistent entity, wrapped as a change of
                // the current session.
                session.addChangeAndRun {
                    (service.entity as TransientEntity).persistentEntity.setLink(LEGACY_PROPERTY, null)
                }
            }
        }
    }
}
