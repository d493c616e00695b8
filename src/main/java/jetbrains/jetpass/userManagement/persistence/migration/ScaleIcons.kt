/*
 * Resizes the stored icons of user groups and services to 64 by 64 pixels. Each set of entities
 * that has an icon is read into a list and handed to RefactoringUtil.doUnit, which works through
 * it in slices; SVG icons are skipped.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import mu.KLogging

class ScaleIcons : MigrationImpl() {
    companion object : KLogging()

    override fun apply() {
        scale(
                entities = XdBaseUserGroup.query(XdBaseUserGroup::icon ne null),
                getIcon = { it.icon },
                message = "Processed %d groups"
        )
        scale(
                entities = XdService.query(XdService::icon ne null),
                getIcon = { it.icon },
                message = "Processed %d services"
        )
    }

    private fun <XD : XdEntity> scale(
            entities: XdQuery<XD>,
            getIcon: (XD) -> XdFile?,
            message: String
    ) {
        // The query is read into a list first, so every slice is cut by position from the same
        // fixed list.
        val items = entities.toList()
        logger.info("$message: ${items.size}")
        RefactoringUtil.doUnit(message) { processed, take ->
            val pack = items.drop(processed).take(take)
            pack.mapNotNull {
                getIcon(it)
            }.filter {
                // SVG icons are left untouched, and only icons of other mime types are resized.
                it.mimeType != "image/svg+xml"
            }.forEach {
                it.resize(64, 64)
            }
            // Returns the slice length, which is shorter on the last slice: for example, 130 items
            // with take 50 give 50, 50 and 30.
            pack.size
        }
    }
}
