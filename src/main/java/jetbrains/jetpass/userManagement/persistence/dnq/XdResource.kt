/*
 * Stores a resource that belongs to a service and is linked to a project, with a home URL resolved
 * against its service's URL. New resources start in the global project. Before each flush, a
 * resource left without a project goes back to the global one, but removing it from the global
 * project fails validation.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.UriConcatenator
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.uri
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.isDefined
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdResource(entity: Entity) : XdUUIDObject(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdResource>("JPResource") {

        /**
         * The service and key pair is indexed together, so the same key can appear under different
         * services.
         */
        override val compositeIndices = listOf(listOf(XdResource::service, XdResource::key))

        fun new(): XdResource = new {
            initUUID()
            project = XdRoots.globalProject
        }
    }

    var key: String by xdRequiredStringProp()

    var name: String by xdRequiredStringProp()

    var type: String? by xdStringProp()

    var homeUrl: String? by xdStringProp(trimmed = true) { uri() }

    var service: XdService by xdParent(XdService::resources)
    var project: XdProject by xdLink1(XdProject::resources, onTargetDelete = OnDeletePolicy.FAIL)

    override val presentation
        get() = "${service.name}/$key:$name"

    val absoluteHomeURL: String?
        get() {
            val homeUrl = homeUrl
            // A resource's own homeUrl is joined onto the service's homeUrl, and without one the
            // result is null even when the service has a URL.
            return if (homeUrl != null) UriConcatenator.concat(service.homeUrl, homeUrl).toASCIIString() else null
        }

    override fun beforeFlush() {
        super.beforeFlush()

        // A resource without a project falls back to the global project, unless it was just taken from it
        if (!isDefined(XdResource::project)) {
            // The value from before this change shows which project the link was removed from.
            val oldProject = getOldValue(XdResource::project)
            if (oldProject == XdRoots.globalProject) {
                throwUserConstraintValidationException("Unable to remove resource from global project")
            } else {
                project = XdRoots.globalProject
            }
        }
    }
}
