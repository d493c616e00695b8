/*
 * Writes a diagnostic snapshot of the user-management data to the log. It covers services and
 * their permissions, roles and their permissions grouped by service, role grants per project, the
 * user group tree under the root group, and license details for each service. `queue` wraps a new
 * instance in a job and hands it to the `UserJobProcessor` bean, and `execute` later runs each
 * section in its own `legacyTransactional` block. The `diag` extensions turn license numbers,
 * flags and times into readable text, mapping the unlimited or never values to markers.
 */
package jetbrains.jetpass.userManagement.diagnostics

import java.util.Date
import jetbrains.exodus.core.execution.Job
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.jetpass.userManagement.userJob.UserJob
import jetbrains.jetpass.userManagement.userJob.UserJobProcessor
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import mu.KLogging

class DiagnosticsDumpUserJob : UserJob("diagnostics dump") {

    override fun execute() {
        // Sections run in this fixed order, each in a separate transactional block, so every
        // section reads its entities within its own block rather than one long transaction.
        legacyTransactional(true) { dumpServices() }
        legacyTransactional(true) { dumpRoles() }
        legacyTransactional(true) { dumpProjects() }
        legacyTransactional(true) { dumpGroup(XdRoots.rootUserGroup) }
        legacyTransactional(true) { dumpLicenses() }
    }

    override fun isEqualTo(job: Job?): Boolean {
        // Equality depends only on the type, so any two instances count as the same job whatever
        // they hold.
        return job is DiagnosticsDumpUserJob
    }

    private fun dumpProjects() {
        for (project in XdProject.all().asSequence()) {
            logger.info { "Roles granted to project ${project.key}: ${project.name} [${project.uuid}]" }
            for (role in XdProjectRole.query(XdProjectRole::project eq project).asSequence()) {
                // The holder is printed with its entity type name and its presentation text.
                logger.info { "  [${role.role.key}] granted to ${role.holder.entity.type} ${role.holder.presentation}" }
            }
        }
    }

    private fun dumpRoles() {
        for (role in XdRole.all().asSequence()) {
            logger.info { "Permissions of role ${role.key}: ${role.name} [${role.uuid}]" }
            // `groupBy` keeps services in the order their first permission appears, so each
            // service header is logged once and followed by all of that role's permissions from
            // it.
            val permissions = role.permissions.asSequence().groupBy { p -> p.service }
            for ((service, perms) in permissions) {
                logger.info { "  From service ${service.name} [${service.uuid}]" }
                for (perm in perms) {
                    logger.info { "    ${perm.key}: ${perm.name} [${perm.uuid}]" }
                }
            }
        }
    }

    private fun dumpServices() {
        for (service in XdService.all().asSequence()) {
            logger.info { "Permissions of service ${service.name} [${service.uuid}]" }
            for (perm in service.permissions.asSequence()) {
                logger.info { "  ${perm.key}: ${perm.name} [${perm.uuid}]" }
            }
        }
    }

    /**
     * Walks depth-first, where `offset` is the nesting depth and adds two spaces per level: depth
     * 2 gives a 4-space prefix. A group's whole subtree is logged before its own direct users.
     */
    private fun dumpGroup(group: XdBaseUserGroup, offset: Int = 0) {
        val prefix = " ".repeat(offset * 2)
        // The counts cover direct users and direct subgroups only, not members of nested
        // subgroups.
        logger.info { "$prefix${group.name} direct members: ${group.users.size()}, subgroups: ${group.subGroups.size()}" }

        for (subGroup in group.subGroups.asSequence()) {
            dumpGroup(subGroup, offset + 1)
        }

        for (user in group.users.asSequence()) {
            logger.info { "$prefix  ${user.login} ${if (user.banned) "[banned]" else ""}" }
        }
    }

    /**
     * Resolves a stored license entity to a parsed license and reports why a license is invalid.
     */
    private val licenseCache by bean<HubLicenseCache>()

    private fun dumpLicenses() {
        for (service in XdService.all().asSequence()) {
            val xdLicense = service.license
            // A service with no license entity and one whose entity the cache maps to null both
            // fall through to the "has no license" branch.
            val license = xdLicense?.let(licenseCache::getLicense)
            if (license != null) {
                logger.info { "Service ${service.name} [${service.uuid}] of application ${service.applicationName} has license ${license.name}" }

                // The `!!` cannot fail here, because `license` is non-null only when `xdLicense`
                // was non-null.
                val invalidReason = licenseCache.getInvalidityReason(service, license, xdLicense!!.licenseKey)
                if (invalidReason != null) {
                    logger.info { "  License is invalid: $invalidReason" }
                } else {
                    logger.info { "  License is valid" }
                }
                logger.info { "  Product ${license.product}" }
                logger.info { "  Deployment ${if (license.isHosted) "Hosted" else "Stand-alone"}" }
                // `Int.MAX_VALUE` here means no limit and is printed as "*", while any other value
                // is printed as its number.
                logger.info { "  Major Version ${license.majorVersion.diag(Int.MAX_VALUE)}" }
                logger.info { "  Minor Version ${license.minorVersion.diag(Int.MAX_VALUE)}" }
                logger.info { "  Build ${license.buildNumber.diag(Int.MAX_VALUE)}" }
                logger.info { "  Type ${license.licenseType}" }
                logger.info { "  Generation Time ${license.generationTime.diag()}" }
                logger.info { "  Expiration Time ${license.expirationTime.diag()}" }
                logger.info { "  Upgrade Expiration Time ${license.upgradeExpirationTime.diag()}" }
                // Flags named "forbidden" or "disabled" are negated, so "Enabled" always means the
                // feature is available under this license.
                logger.info { "  Logo Change ${(!license.isLogoChangeForbidden).diag()}" }
                logger.info { "  Guest Ban ${(!license.isGuestBanForbidden).diag()}" }
                logger.info { "  Https ${license.isHttpsAllowed.diag()}" }
                logger.info { "  Users ${license.userCount.diag(Int.MAX_VALUE)}" }
                logger.info { "  Projects ${license.projectCount.diag(Int.MAX_VALUE)}" }
                logger.info { "  Disk (Mb) ${license.diskSpace.diag(Int.MAX_VALUE)}" }
                logger.info { "  Reporters ${license.reporterCount.diag(Int.MAX_VALUE)}" }
                logger.info { "  Issues ${license.issueCount.diag(Long.MAX_VALUE)}" }
                logger.info { "  LDAP ${license.isLdapEnabled.diag()}" }
                logger.info { "  Tracker ${(!license.isTrackerDisabled).diag()}" }
                logger.info { "  Agile ${(!license.isAgileDisabled).diag()}" }

                // Auto-join groups and licensed users are listed only for limited licenses and
                // only for services other than the root service's host service.
                if (!(xdLicense.isUnlimited || service == XdRoots.rootService.hostService)) {
                    logger.info { "  New members of the following groups get license automatically" }
                    for (group in xdLicense.autoJoinGroups.asSequence()) {
                        logger.info { "    ${group.name}" }
                    }
                    logger.info { "  Following users have the license" }
                    for (user in xdLicense.users.asSequence()) {
                        logger.info { "    ${user.login} ${if (user.banned) "[banned]" else ""}" }
                    }
                }

            } else {
                logger.info { "Service ${service.name} [${service.uuid}] of application ${service.applicationName} has no license" }
            }
        }
    }

    // The unlimited value is shown as "*"
    internal fun <R : Number> R.diag(unlimitedValue: R) = if (this == unlimitedValue) "*" else this.toString()

    /**
     * Turns a flag into "Enabled" or "Disabled" for the license lines.
     */
    internal fun Boolean.diag() = if (this) "Enabled" else "Disabled"

    // Long.MAX_VALUE as a time means the date never comes
    internal fun Long.diag() = if (this == Long.MAX_VALUE) "Never" else Date(this).toString()

    companion object : KLogging() {
        // The processor bean that runs queued user jobs, shared by every `queue` call.
        val userJobProcessor by bean<UserJobProcessor>()

        @JvmStatic
        fun queue() {
            // Each call enqueues a fresh instance, and because of `isEqualTo` the processor sees
            // all such instances as equal jobs.
            userJobProcessor.queueUserJob(DiagnosticsDumpUserJob())
        }
    }
}
