package jetbrains.jetpass.service.api

/**
 * The application facade: its configuration and start-up hooks. The running module is the bean "jetPass".
 */
interface JetPassMainApp {
    companion object {
        const val HUB_DEFAULT_SERVICE_KEY = "jetpass"
        const val HUB_DEFAULT_SERVICE_NAME = "JetPass"
        const val HUB_DEFAULT_SERVICE_ID = "00000000-0000-0000-0000-000000000000"
    }

    /**
     * Defaults apply when no Auth is given. The ultimate role key also names a default role of the
     * root service.
     */
    class Auth(val ultimateRoleKey: String = "system-admin",
               val adminLogin: String = "admin",
               val isExternalAuthDisabled: Boolean = false)

    val auth: Auth

    val confDirectoryPath: String?

    fun isHostedInstance(): Boolean

    fun initConnectedServices()
}
