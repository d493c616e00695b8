/*
 * Collects accessors for the application's singleton root entities in one place. Each getter reads
 * the type's instance on every call and stores nothing itself. hubLicense takes the license from
 * the root service's host service, which the initializer sets to the root itself. It throws
 * IllegalStateException if that service has no license.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

object XdRoots {

    val rootService: XdRootService
        get() = XdRootService.instance

    val rootUserGroup: XdAllUsersGroup
        get() = XdAllUsersGroup.instance

    /**
     * Unlike the others, the guest instance may be null.
     */
    val guest: XdGuestUser?
        get() = XdGuestUser.instance

    val globalProject: XdGlobalProject
        get() = XdGlobalProject.instance

    /**
     * If hostService is relinked to another service, this getter returns that service's license.
     */
    val hubLicense: XdLicenseSettings
        get() = rootService.hostService.license ?: throw IllegalStateException("Host service license is undefined")

    val publicSettings: XdPublicSettings
        get() = XdPublicSettings.instance

    val internalSettings: XdInternalSettings
        get() = XdInternalSettings.instance

    val smtpSettings: XdSMTPSettings
        get() = XdSMTPSettings.instance

    val jabberSettings: XdJabberSettings
        get() = XdJabberSettings.instance

    val backupSettings: XdBackupSettings
        get() = XdBackupSettings.instance

    val importSettings: XdImportSettings
        get() = XdImportSettings.instance

    val throttlingSettings: XdThrottlingSettings
        get() = XdThrottlingSettings.instance

    val clientCertAuthSettings: XdClientCertAuthSettings
        get() = XdClientCertAuthSettings.instance
}
