/*
 * Sets each project's creation time to the timestamp of the earliest event bundle that holds an
 * event targeting the project's uuid. If there is no such bundle, it uses the oldest bundle in the
 * store, or the current time when there are no bundles at all. Projects are processed in slices
 * through RefactoringUtil.doUnit.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdPersistentEventBundle
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import org.joda.time.DateTime

class SetCreationTimeToAllProjects : MigrationImpl() {
    override fun apply() {
        val projects = XdProject.all().toList()
        // This fallback is computed once, before any slice, so every project without events of its
        // own gets the same value.
        val beginningOfTime = XdPersistentEventBundle.all().sortedBy(XdPersistentEventBundle::timestamp).firstOrNull()?.timestamp ?: DateTime.now()
        RefactoringUtil.doUnit("Processed %d projects") { skip, take ->
            val pack = projects.drop(skip).take(take)
            pack.forEach { project ->
                val id = project.uuid
                // The project's events are mapped to their parent bundles without duplicates, and
                // the bundle with the lowest timestamp is taken.
                val firstEvent = XdEvent.all()
                        .query(XdEvent::targetId eq id)
                        .mapDistinct(XdEvent::parent)
                        .sortedBy(XdPersistentEventBundle::timestamp)
                        .firstOrNull()
                project.created = firstEvent?.timestamp ?: beginningOfTime
            }
            pack.size
        }
    }
}
