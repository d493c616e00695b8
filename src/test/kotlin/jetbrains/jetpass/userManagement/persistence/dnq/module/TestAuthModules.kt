/*
 * Provides two concrete external auth modules for the module tests, one for passwords and one for
 * OAuth2. Both share one handler that delegates to the mutable answer function. A test assigns
 * answer to decide what authentication returns or throws, and by default it returns null.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType

/**
 * Concrete external auth modules for the tests (the module itself declares none); their handler
 * answers with whatever [answer] gives.
 */
var answer: (Credentials) -> UserDetails? = { null }

/**
 * The handler holds no state of its own. Each call reads answer at that moment, so a reassignment
 * takes effect on the next authenticate call.
 */
private val handler = object : AuthenticationHandler<UserDetails, Credentials> {
    override fun authenticate(credentials: Credentials) = answer(credentials)
}

class TestPasswordModule(entity: Entity) : XdExternalPasswordAuthModule(entity) {
    /**
     * The companion gives each module its entity type name, and tests create modules through it
     * with new.
     */
    companion object : XdUUIDObjectNaturalEntityType<TestPasswordModule>("TestPasswordModule")

    override fun getType() = "test-password"
    override fun getAuthenticationHandler() = handler
    /**
     * Details are not serialized by this module; both directions give null.
     */
    override fun serialize(userDetails: UserDetails): String? = null
    override fun deserialize(jsonUserDetails: String?): UserDetails? = null
}

class TestOAuth2Module(entity: Entity) : XdExternalOAuth2Module(entity) {
    companion object : XdUUIDObjectNaturalEntityType<TestOAuth2Module>("TestOAuth2Module")

    override fun getType() = "test-oauth2"
    override fun getAuthenticationHandler() = handler
    override fun getRedirectUri(authUrl: AuthUrl) = "redirect"
    override fun getIconUri(authUrl: AuthUrl) = "icon"
}
