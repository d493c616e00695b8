package jetbrains.jetpass.api.authority.module

/**
 * The request data of one login.
 */
interface LoginContext {
    /**
     * Only the client service id may be null; the others always have values.
     */
    fun getAddress(): String
    fun getUserAgent(): String
    fun getAccessTime(): Long
    fun getClientServiceId(): String?
}
