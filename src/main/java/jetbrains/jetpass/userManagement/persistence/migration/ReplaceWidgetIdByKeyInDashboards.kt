/*
 * Replaces the "id" of each widget entry in every dashboard's stored JSON, changing it from the
 * widget's uuid to its key. A uuid-to-key map is built once from all widgets. Dashboards are then
 * handled in drop/take batches through RefactoringUtil.doUnit: each one's JSON is parsed with
 * Jackson, matching ids are changed in place and the tree is written back.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import mu.KLogging

class ReplaceWidgetIdByKeyInDashboards : MigrationImpl() {
    companion object : KLogging()
    override fun apply() {
        /**
         * If two widgets share a uuid, toMap keeps the last one's key.
         */
        val mapping: Map<String?, String?> = XdWidget.all().asSequence().map { it.uuid to it.key }.toMap<String?, String?>().also {
            logger.debug { "Widget id to key mapping: $it" }
        }

        val objectMapper = ObjectMapper()
        /**
         * The lambda returns the batch size, which it hands back to doUnit.
         */
        RefactoringUtil.doUnit("Updated %s dashboard(s)") { drop, take ->
            val dashboards = XdDashboard.all().drop(drop).take(take)
            for (dashboard in dashboards) {
                val dashboardJson = objectMapper.readTree(dashboard.json)
                // path returns a missing node rather than null when "widgets" is absent, so such
                // dashboards just yield an empty sequence.
                val widgets = dashboardJson.path("widgets")?.elements()?.asSequence()
                widgets?.forEach { widget ->
                    val oldId = widget["id"]?.asText()
                    // Ids with no entry in the map, such as ones that are already keys, stay
                    // unchanged.
                    val newId = mapping.get(oldId)
                    if (newId != null) {
                        logger.debug { "Updating dashboard ${dashboard.uuid}: widget id: $oldId -> $newId" }
                        (widget as? ObjectNode)?.put("id", newId) ?: logger.warn {
                            "Can't update update widget $oldId of the ${dashboard.uuid} dashboard. " +
                                    "Id node is expected to be ObjectNode but was ${widget::class.java}"
                        }
                    }
                }
                // Every dashboard in the batch is reserialized, even if no id changed.
                dashboard.json = dashboardJson.toString()
            }
            dashboards.size()
        }
    }
}
