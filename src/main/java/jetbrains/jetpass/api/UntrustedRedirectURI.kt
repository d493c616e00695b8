package jetbrains.jetpass.api

/**
 * A redirect URI that a client tried but the service does not trust.
 */
interface UntrustedRedirectURI {
    /**
     * May be null; the interface holds nothing but the refused URI.
     */
    val redirectURI: String?
}
