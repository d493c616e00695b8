package jetbrains.jetpass.api.ssl

/**
 * The contents of a key store: its bytes in base64 and the password that opens it.
 */
interface KeyStoreData {
    /**
     * Base64 text, so it must be decoded before the store is loaded.
     */
    val bytes: String
    val password: String
}
