/*
 * Defines the single global project entity, created once through xdSingleton with a fixed id, key
 * and name. Its icon is a bundled SVG returned as a data URI. Its flush and destructor hooks
 * reject archiving, changes to the key and deletion.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.throwIndestructible
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import jetbrains.jetpass.userManagement.persistence.toDataURI

class XdGlobalProject(entity: Entity) : XdProject(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdGlobalProject>("JPGlobalProject") {
        var GLOBAL_PROJECT_ID = "0"
        var GLOBAL_PROJECT_KEY = "GLBL"
        var GLOBAL_PROJECT_NAME = "Global"
        val SVG_MIME_TYPE = "image/svg+xml"

        val instance by xdSingleton {
            init(GLOBAL_PROJECT_ID, GLOBAL_PROJECT_KEY, GLOBAL_PROJECT_NAME)
        }

        /**
         * Reading instance here forces the singleton to be created whenever the entity type is
         * initialised.
         */
        override fun initEntityType() {
            instance
        }
    }


    override fun getIconURI(): String? {
        val input = XdGlobalProject::class.java.classLoader.getResourceAsStream("jetpass/images/global-project.svg")
        // Returns null when the bundled resource is missing.
        return input?.toDataURI(SVG_MIME_TYPE)
    }

    override fun beforeFlush() {
        // Inherited flush checks run before the global-project restrictions.
        super.beforeFlush()
        if (this.archived) {
            throwUserConstraintValidationException("Unable to archive global project")
        }
        // The check compares against the current value of GLOBAL_PROJECT_KEY.
        if (this.key != GLOBAL_PROJECT_KEY) {
            throwUserConstraintValidationException("Cannot change key of global project")
        }
    }

    override fun destructor() {
        // This always throws, so the global project cannot be deleted.
        throwIndestructible(GLOBAL_PROJECT_NAME)
    }

}
