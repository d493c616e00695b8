package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.toList
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.query

/**
 * Repairs permissions, resources and default roles whose service link and the service's list of
 * them disagree: an item missing from the list of its service, or listed by another service, is
 * added to the list of the service it points to, which takes it out of any other list.
 */
class FixReferencesOfServices : MigrationImpl() {
    /**
     * The three orphan passes come first, so each item is already listed under the service it
     * points to before the per-service passes look for entries listed under other services.
     */
    override fun apply() {
        RefactoringUtil.doUnit(OrphanedPermissions, AddPermissionToItsService, "Added %d permission(s) to their service in %d ms")
        RefactoringUtil.doUnit(OrphanedResources, AddResourceToItsService, "Added %d resource(s) to their service in %d ms")
        RefactoringUtil.doUnit(OrphanedDefaultRoles, AddDefaultRoleToItsService, "Added %d default role(s) to their service in %d ms")
        // toList() fixes the set of services before the loop, so the units below never iterate a
        // live service query while they change service lists.
        for (service in XdService.all().toList()) {
            // These are entries this service lists but which point elsewhere. They go to
            // AddPermissionToItsService, so they are added to the service they point to, never to
            // this one.
            doUnit("Moved %d permission(s) to the service they point to in %dms", OtherPermissions(service), AddPermissionToItsService)
            doUnit("Moved %d resource(s) to the service they point to in %dms", OtherResources(service), AddResourceToItsService)
            doUnit("Moved %d default role(s) to the service they point to in %dms", OtherDefaultRoles(service), AddDefaultRoleToItsService)
        }
    }
}

// Permissions that are missing from the permission list of the service they refer to
internal object OrphanedPermissions : () -> Iterable<XdPermission> {
    /**
     * Filtering is lazy, so each permission's membership check runs only while the result is
     * iterated.
     */
    override fun invoke() = XdPermission
        .all()
        .asSequence()
        .filter { it !in it.service.permissions }
        .asIterable()
}

/**
 * Repairs an orphan by listing it under its own referenced service.
 */
internal object AddPermissionToItsService : (XdPermission) -> Unit {
    /**
     * The target service is read from the permission itself. That lets one object serve both the
     * orphan pass and the per-service pass.
     */
    override fun invoke(permission: XdPermission) {
        permission.service.permissions.add(permission)
    }
}

// Resources that are missing from the resource list of the service they refer to
internal object OrphanedResources : () -> Iterable<XdResource> {
    /**
     * Lazy filter: each resource's membership check runs only while the result is iterated.
     */
    override fun invoke() = XdResource
        .all()
        .asSequence()
        .filter { it !in it.service.resources }
        .asIterable()
}

/**
 * Repairs an orphan by listing it under its own referenced service.
 */
internal object AddResourceToItsService : (XdResource) -> Unit {
    /**
     * This reads the target from the resource, like AddPermissionToItsService, so it fits both the
     * orphan and the per-service pass.
     */
    override fun invoke(resource: XdResource) {
        resource.service.resources.add(resource)
    }
}

// Default roles that are missing from the default role list of the service they refer to
internal object OrphanedDefaultRoles : () -> Iterable<XdDefaultRole> {
    /**
     * Filtering is lazy, so each default role's membership check runs only during iteration.
     */
    override fun invoke() = XdDefaultRole
        .all()
        .asSequence()
        .filter { it !in it.service.defaultRoles }
        .asIterable()
}

/**
 * Repairs an orphan by listing it under its own referenced service.
 */
internal object AddDefaultRoleToItsService : (XdDefaultRole) -> Unit {
    /**
     * This reads the target from the default role, so it fits both the orphan and the per-service
     * pass.
     */
    override fun invoke(defaultRole: XdDefaultRole) {
        defaultRole.service.defaultRoles.add(defaultRole)
    }
}

// Permissions listed by the service whose own service reference points elsewhere
internal class OtherPermissions(private val service: XdService) : () -> XdQuery<XdPermission> {
    /**
     * Removes permissions whose service field equals this service from its list, leaving entries
     * pointing to another service.
     */
    override fun invoke() = service.permissions.exclude(
        XdPermission.query(XdPermission::service eq service)
    )
}

/**
 * Lists the permission under the given service; its own service field stays unchanged here.
 */
internal class AddPermissionToService(private val service: XdService) : (XdPermission) -> Unit {
    override fun invoke(permission: XdPermission) {
        service.permissions.add(permission)
    }
}

// Resources listed by the service whose own service reference points elsewhere
internal class OtherResources(private val service: XdService) : () -> XdQuery<XdResource> {
    /**
     * Removes resources whose service field equals this service from its list, leaving entries
     * pointing to another service.
     */
    override fun invoke() = service.resources.exclude(
        XdResource.query(XdResource::service eq service)
    )
}

/**
 * Lists the resource under the given service; its own service field stays unchanged here.
 */
internal class AddResourceToService(private val service: XdService) : (XdResource) -> Unit {
    override fun invoke(resource: XdResource) {
        service.resources.add(resource)
    }
}

// Default roles listed by the service whose own service reference points elsewhere
internal class OtherDefaultRoles(private val service: XdService) : () -> XdQuery<XdDefaultRole> {
    /**
     * Removes default roles whose service field equals this service from its list, leaving entries
     * pointing elsewhere.
     */
    override fun invoke() = service.defaultRoles.exclude(
        XdDefaultRole.query(XdDefaultRole::service eq service)
    )
}

/**
 * Lists the default role under the given service; its own service field stays unchanged here.
 */
internal class AddDefaultRoleToService(private val service: XdService) : (XdDefaultRole) -> Unit {
    override fun invoke(defaultRole: XdDefaultRole) {
        service.defaultRoles.add(defaultRole)
    }
}
