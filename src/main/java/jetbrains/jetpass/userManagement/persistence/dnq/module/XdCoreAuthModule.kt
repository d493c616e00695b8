package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.xdSingleton

/**
 * Resolved through the bean delegate, so it is looked up from Spring on each read.
 */
private val coreAuthModuleHolder: CoreAuthModuleHolder by bean()

/**
 * The built-in module of the login and password accounts, which new login and email details are
 * bound to; its handler finds the password details of the login.
 */
class XdCoreAuthModule(entity: Entity) : XdAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdCoreAuthModule>("JPCoreAuthModule") {
        /**
         * The module is created with the name "Built-in" when none is stored; later reads return
         * the stored one.
         */
        val instance by xdSingleton { init("Built-in") }

        // Creates the module once and hands it to the holder at every start
        override fun initEntityType() {
            // Reading instance here creates the module if it is missing, before the holder is set.
            coreAuthModuleHolder.coreAuthModule = instance
        }
    }

    override fun getType() = "builtin"

    override fun getCredentialsType(): Class<out Credentials> = UsernamePasswordCredentials::class.java

    override fun getAuthenticationHandler() = object : AuthenticationHandler<UserDetails, UsernamePasswordCredentials> {
        // A login that gives no details yields null, so authentication fails.
        override fun authenticate(credentials: UsernamePasswordCredentials): UserDetails? =
            XdPasswordUserDetails.login(credentials.username, credentials.password)?.let { details ->
                object : UserDetails {
                    // The returned details carry only the uuid of the password details. They have
                    // no module and no aliases.
                    override fun getId() = details.uuid
                    override fun getAuthModule(): AuthModule? = null
                    override fun getAliases(): Iterable<Alias>? = null
                }
            }
    }

    /**
     * The accounts of this module are stored entities, never serialized; both directions throw.
     */
    override fun serialize(userDetails: UserDetails): String? {
        // Any caller that tries to serialize these details gets an exception, never a string.
        throw UnsupportedOperationException("Serialization for built-in user details is not supported")
    }

    override fun deserialize(jsonUserDetails: String?): UserDetails? {
        throw UnsupportedOperationException("Deserialization for built-in user details is not supported")
    }
}
