package jetbrains.jetpass.pojo.api

import java.util.Calendar
import jetbrains.jetpass.api.UntrustedRedirectURI

/**
 * A redirect URI a client tried, where it was tried from and when.
 */
data class UntrustedRedirectURIImpl(
    override val redirectURI: String?,
    val triedFrom: String?,
    val triedAt: Calendar?
) : UntrustedRedirectURI
