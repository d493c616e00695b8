/*
 * Makes project keys and names unique ignoring case, with separate counters for keys and names.
 * The first project holding a value keeps it, and each later duplicate gets " (n)" appended and a
 * warning logged.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.toList
import mu.KLogging

class UniqueProjectKeyAndName2 : MigrationImpl() {

    companion object : KLogging()

    override fun apply() {
        val globalProject: XdGlobalProject = XdRoots.globalProject
        /**
         * Seeding with 1 reserves the global project's key and name even though the loop skips
         * that project, so a match gets " (1)".
         */
        val keys = mutableMapOf(globalProject.key.toLowerCase() to 1)
        val names = mutableMapOf(globalProject.name.toLowerCase() to 1)
        for (project in XdProject.all().exclude(globalProject).toList()) {
            val key = project.key.toLowerCase()
            val keyNumber = keys[key] ?: 0
            if (keyNumber > 0) {
                project.key = "${project.key} ($keyNumber)"
                logger.warn("Changed duplicated key for project: $key -> ${project.key}")
            }
            // Counted under the original lowercase key, so key "ABC" then "abc" yields "abc (1)".
            keys[key] = keyNumber + 1
            val name = project.name.toLowerCase()
            val nameNumber = names[name] ?: 0
            if (nameNumber > 0) {
                project.name = "${project.name} ($nameNumber)"
                logger.warn("Changed duplicated name for project: $name -> ${project.name}")
            }
            names[name] = nameNumber + 1
        }
    }
}
