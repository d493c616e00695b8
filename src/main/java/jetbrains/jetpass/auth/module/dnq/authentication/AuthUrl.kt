package jetbrains.jetpass.auth.module.dnq.authentication

/**
 * The return type is nullable, so callers handle a missing start URL.
 */
interface AuthUrl {
    /**
     * The URL that starts federated login through the auth module with this id.
     */
    fun getFederatedStartURL(moduleId: String): String?
}
