/*
 * Defines the stored base record for authentication modules: a uniquely named, ordered entry that
 * can be disabled and is linked to zero or more user groups. A new module is placed last by init.
 * Whenever a module's ordinal changes, beforeFlush renumbers every module densely from 0, keeping
 * this one at the position it asked for. authenticate passes credentials to the subclass's handler
 * only when isApplicable accepts them, and otherwise returns null.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toMutableList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.util.isDefined
import mu.KLogger
import mu.KotlinLogging
import kotlin.sequences.asIterable

abstract class XdAuthModule(entity : Entity) : XdUUIDObject(entity) {
    private val logger: KLogger = KotlinLogging.logger(javaClass.simpleName)

    var name by xdRequiredStringProp(unique = true, trimmed = true)
    var ordinal by xdRequiredIntProp()
    var disabled by xdBooleanProp()
    /**
     * With CLEAR, deleting a group only removes it from this link and leaves the module itself in
     * place.
     */
    val autoJoinGroups by xdLink0_N(XdUserGroup, onDelete = OnDeletePolicy.CLEAR)

    companion object : XdUUIDObjectNaturalEntityType<XdAuthModule>("JPAuthSetting") {
        val sorted : Iterable<XdAuthModule> get() = all().sortedBy(XdAuthModule::ordinal).asSequence().asIterable()

        // Modules with no ordinal never count as preceding, so the given module goes in front of
        // them. For example, if A, B and C have ordinals 0, 1 and 2 and the module has ordinal 1,
        // it goes before B, giving A, module, B, C with ordinals 0 to 3. If no module fails the
        // test, it is appended at the end.
        fun normalizeOrdinals(module: XdAuthModule) {
            val otherModules = all()
                .exclude(module)
                .sortedBy(XdAuthModule::ordinal)
                .toMutableList()

            // Insert the module before the first module that does not precede it
            otherModules
                .indexOfFirst { !(it.isDefined(XdAuthModule::ordinal) && it.ordinal < module.ordinal) }
                .takeIf { it >= 0 }
                ?.let { otherModules.add(it, module) }
                ?: otherModules.add(module)

            // The module itself is renumbered as well, so after this call all ordinals are 0..n-1
            // with no gaps or duplicates.
            otherModules.forEachIndexed { index, otherModule ->
                otherModule.ordinal = index
            }
        }
    }

    /**
     * Runs a count query on every access; nothing is cached.
     */
    val accountsSize: Int
        get() = XdBaseUserDetails.query(XdBaseUserDetails::authSetting eq this).size()

    open val url: String?
        get() = null

    override val presentation: String get() = name

    abstract fun getType(): String

    /**
     * A null name leaves any existing name unchanged. The ordinal becomes the highest defined
     * ordinal among other modules plus one, so a maximum of 4 gives 5; with no other modules it is
     * 0.
     */
    open fun init(name: String?) {
        initUUID()
        name?.let { this.name = it }

        // Place the new module after the currently last one
        ordinal = XdAuthModule
            .query(XdAuthModule::ordinal ne null)
            .exclude(this)
            .sortedBy(XdAuthModule::ordinal, false)
            .firstOrNull()?.let { it.ordinal + 1 } ?: 0
    }

    override fun beforeFlush() {
        super.beforeFlush()

        // Renumbering runs only when the ordinal changed, so a rename or a toggle of disabled
        // costs no query.
        if (hasChanges(XdAuthModule::ordinal)) {
            XdAuthModule.normalizeOrdinals(this)
        }
    }

    abstract fun getCredentialsType() : Class<out Credentials>

    abstract fun getAuthenticationHandler() : AuthenticationHandler<UserDetails, *>

    open fun getAuthModuleDescriptor(authUrl: AuthUrl): AuthModuleJSON? = null

    @Throws(DataAccessException::class)
    abstract fun serialize(userDetails: UserDetails): String?

    @Throws(DataAccessException::class)
    abstract fun deserialize(jsonUserDetails: String?): UserDetails?

    open fun isApplicable(credentials: Credentials) : Boolean {
        val result = isApplicable(credentials.javaClass)
        // The lambda form means the message is built only when trace logging is enabled.
        logger.trace{ "Credentials: $credentials Module $name enabled: [${disabled.not()}] Expected type: [${getCredentialsType().simpleName}] Actual type: [${credentials.javaClass.simpleName}] Is applicable: [$result]" }
        return result
    }

    /**
     * A disabled module never applies; any subclass of the expected credentials type is accepted.
     */
    fun <C : Credentials> isApplicable(clazz: Class<C>) = !disabled && getCredentialsType().isAssignableFrom(clazz)

    @Throws(AuthenticationException::class)
    fun authenticate(credentials : Credentials) : UserDetails? =
        if (!isApplicable(credentials)) {
            logger.trace{ "Auth module $name is not applicable for ${credentials.javaClass}" }
            null
        } else getAuthenticationHandler().castAuthenticate(credentials)

    /**
     * The cast to C relies on isApplicable having already confirmed that the credentials class is
     * assignable to getCredentialsType().
     */
    private fun <D : UserDetails, C : Credentials> AuthenticationHandler<out D, in C>.castAuthenticate(credentials: Credentials) : D? = authenticate(credentials as C)
}
