/*
 * Persists a service entity: its key and name, descriptive metadata, URL strings, a trust flag, a
 * salted secret hash, and links to permissions, resources, default roles, viewers, license and
 * icon. beforeFlush runs before changes are stored. It rewrites changed URL strings through
 * UriDecoder.fix and enforces the rules on the host service's license, role setup and viewer
 * types. Redirect URIs live in one delimited string exposed as lists, while untrusted redirect
 * attempts are held by a Spring-provided manager keyed by the service uuid. Accepting an attempt
 * moves it into that string, and rejecting it only drops it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Calendar
import java.util.TreeSet

import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.core.net.UriDecoder
import jetbrains.jetpass.pojo.api.UntrustedRedirectURIImpl
import jetbrains.jetpass.userManagement.persistence.onServiceCreateResetRoles
import jetbrains.jetpass.userManagement.persistence.onServiceTrust
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import jetbrains.jetpass.userManagement.persistence.toDataURI

import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.filterIsNotInstance
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union
import kotlinx.dnq.simple.uri
import kotlinx.dnq.simple.url
import kotlinx.dnq.util.getAddedLinks
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.util.hasChanges

import org.apache.commons.lang.RandomStringUtils
import org.joda.time.DateTime
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.UntrustedRedirectURIManager
import mu.KotlinLogging

/**
 * One manager, resolved through a Spring property delegate, is shared by every XdService instance
 * for the untrusted redirect URI calls.
 */
private val untrustedRedirectURIManager: UntrustedRedirectURIManager by SpringUtils.bean()

private val logger = KotlinLogging.logger {}

open class XdService(entity: Entity): XdAuthorityHolder(entity) {
    companion object : XdServiceEntityType() {
        private const val DEFAULT_SECRET_LENGTH = 10

        /**
         * init skips a null key or name, leaving that property unassigned.
         */
        fun new(key: String?, name: String?): XdService = new {
            init(key, name)
        }
    }

    var key by xdRequiredStringProp(unique = true, trimmed = true)
    override var name by xdRequiredStringProp(unique = false, trimmed = true)

    var applicationName by xdStringProp(trimmed = true)
    var vendor by xdStringProp(trimmed = true)
    var version by xdStringProp(trimmed = true)
    var releaseDate by xdDateTimeProp()

    var homeUrl by xdStringProp(trimmed = true) { url() }
    var baseUrl by xdStringProp(trimmed = true) { urls() }
    var userUriPattern by xdStringProp(trimmed = true) { uri() }
    var groupUriPattern by xdStringProp(trimmed = true) { uri() }

    var redirectUri: String? by xdStringProp(trimmed = true) { uris() }

    /**
     * The getter splits the stored baseUrl string into entries. The setter joins them back, so
     * assigning replaces the whole stored value.
     */
    var baseURLs: Iterable<String>
        get() = UriDecoder.splitAndTrim(baseUrl)
        set(value) {
            this.baseUrl = UriDecoder.toString(value)
        }

    /**
     * Works like baseURLs, but over redirectUri. acceptUntrustedRedirectUri reads and rewrites it
     * through this property.
     */
    var redirectURIs: Iterable<String>
        get() = UriDecoder.splitAndTrim(redirectUri)
        set(value) {
            this.redirectUri = UriDecoder.toString(value)
        }

    val untrustedRedirectURIs: Iterable<UntrustedRedirectURI>
        get() = untrustedRedirectURIManager.getAll(this)

    /**
     * Stored under the property name "verified" rather than "trusted".
     */
    var trusted by xdBooleanProp("verified")

    /**
     * Written only together with secretSalt in setSecret. It holds the output of hash(), never the
     * plain secret.
     */
    var secretHash: String? by xdStringProp()
    var secretSalt: String? by xdStringProp()

    val permissions by xdChildren0_N(XdPermission::service)

    val resources by xdChildren0_N(XdResource::service)

    val defaultRoles by xdChildren0_N(XdDefaultRole::service)

    val viewers by xdLink0_N(XdAuthorityHolder, onTargetDelete = OnDeletePolicy.CLEAR)

    var license by xdLink0_1(XdLicenseSettings::service, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    var icon by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    val iconURI: String? get() = icon?.toDataURI()

    // Roles that hold at least one of this service's permissions
    val serviceRoles: XdQuery<XdRole>
        get() = permissions.asSequence().fold(XdRole.emptyQuery()) { acc, permission ->
            acc union XdRole.query(XdRole::permissions contains permission)
        }

    override val presentation: String
        get() = name

    /**
     * initUUID runs first, so uuid exists before any other field is set.
     */
    protected fun init(key: String?, name: String?) {
        initUUID()
        name?.let { this.name = it }
        key?.let { this.key = it }
    }

    override fun beforeFlush() {
        super.beforeFlush()

        // Normalisation runs only when the property changed in this transaction. A null value is
        // passed to fix as an empty string.
        if (hasChanges(XdService::baseUrl)) {
            baseUrl = UriDecoder.fix(baseUrl ?: "")
        }

        if (hasChanges(XdService::redirectUri)) {
            redirectUri = UriDecoder.fix(redirectUri ?: "")
        }

        val rootService = XdRootService.instance

        // Only the service registered as the root service's hostService must have a license. Other
        // services may have none.
        if (license == null) {
            if (rootService.getSafe(XdRootService::hostService) == this) {
                throwUserConstraintValidationException("$name should have license")
            }
        }

        // A new service always resets roles. An existing one calls onServiceTrust only when
        // trusted changed and is now true, so setting it to false does nothing here.
        if (isNew) {
            onServiceCreateResetRoles()
        }  else {
            if (hasChanges(XdService::trusted) && trusted) {
                onServiceTrust()
            }
        }

        // Only newly added viewer links are checked, so existing links are never revalidated.
        // Duplicate names are collapsed before they go into the error message.
        if (hasChanges(XdService::viewers)) {
            val added = getAddedLinks(XdService::viewers)
            if (added.isNotEmpty) {
                val violations = added
                    .filterIsNotInstance(XdBaseUserGroup)
                    .filterIsNotInstance(XdProjectTeam)

                if (violations.isNotEmpty) {
                    val violationNames = violations.asSequence().map { it.name }.distinct().joinToString()
                    throwUserConstraintValidationException(
                        "Header visible groups are allowed to contain groups and teams only. [$violationNames] are not allowed."
                    )
                }
            }
        }
    }

    override fun destructor() {
        // The host service cannot be deleted. The check runs before super.destructor so nothing is
        // torn down first.
        if (this == XdRootService.instance.getSafe(XdRootService::hostService)) {
            throwUserConstraintValidationException("Cannot delete master service")
        }

        super.destructor()
    }

    open fun matchesRedirectUri(uri: String?): Boolean {
        // Tries homeUrl first, then the base URLs, each against the same redirect list. The check
        // stops at the first match.
        return matchesRedirectUri(uri, homeUrl, redirectURIs) || matchesRedirectUri(uri, baseURLs, redirectURIs)
    }

    open fun getAllRedirectUris(): List<URI> {
        // Candidates are the base URLs followed by homeUrl.
        return getAllRedirectUris(baseURLs + homeUrl, redirectURIs)
    }

    /**
     * Evaluated once when the object is built, so a service never has parent authority holders.
     */
    override val parentAuthorityHolders: Set<XdAuthorityHolder> = emptySet()

    /**
     * Records the attempt without touching redirectURIs. The returned object is the one handed to
     * the manager.
     */
    fun addUntrustedRedirectUri(uri: String, triedFrom: String?, triedAt: Calendar?): UntrustedRedirectURI {
        val untrustedRedirectURI = UntrustedRedirectURIImpl(uri, triedFrom, triedAt)
        untrustedRedirectURIManager.add(uuid, untrustedRedirectURI)
        return untrustedRedirectURI
    }

    /**
     * Rebuilding through a TreeSet removes duplicates and sorts the list. For example, stored
     * ["b", "a"] plus "a" is rewritten as ["a", "b"].
     */
    fun acceptUntrustedRedirectUri(uri: String) {
        untrustedRedirectURIManager.remove(uuid, uri)
        redirectURIs = TreeSet<String>().apply {
            addAll(redirectURIs)
            add(uri)
        }
    }

    /**
     * Removes the pending entry without adding it to redirectURIs.
     */
    fun rejectUntrustedRedirectUri(uri: String) {
        untrustedRedirectURIManager.remove(uuid, uri)
    }

    fun isLicensedFor(user: XdBaseUser): Boolean {
        // With no license linked, every user counts as licensed.
        return license?.isLicensedFor(user) ?: true
    }

    fun isValidSecret(clientSecret: String): Boolean {
        // Compares the UTF-8 bytes with MessageDigest.isEqual. When no secret was ever set,
        // secretHash is null and the result is false.
        return MessageDigest.isEqual(
            hash(clientSecret).toByteArray(Charsets.UTF_8),
            secretHash?.toByteArray(Charsets.UTF_8)
        )
    }

    fun setSecret(secret: String) {
        // If the secret already hashes to the stored value under the current salt, salt and hash
        // stay unchanged.
        secretHash?.let {
            val secretHashedWithOldSalt = hash(secret)
            if (secretHashedWithOldSalt == secretHash) {
                return
            }
        }

        // The salt must be assigned before hash() runs, because hash reads secretSalt. The salt is
        // 10 alphanumeric characters from SecureRandom.
        secretSalt = RandomStringUtils.random(DEFAULT_SECRET_LENGTH, 0, 0, true, true, null, SecureRandom())
        secretHash = hash(secret)
    }

    private fun hash(secret: String): String {
        // Computes SHA-1 of the secret's SHA-1 concatenated with the salt.
        return MessageDigestUtil.sha1(MessageDigestUtil.sha1(secret) + secretSalt)
    }

    /**
     * The plain secret is returned only here. setSecret stores just its salted hash.
     */
    fun generateSecret(): String {
        val secret = RandomStringUtils.random(DEFAULT_SECRET_LENGTH, 0, 0, true, true, null, SecureRandom())
        setSecret(secret)
        return secret
    }

    /**
     * True as soon as any of the user's transitive groups is linked as a viewer.
     */
    fun isVisibleForUser(user: XdBaseUser): Boolean = user
        .transitiveGroups
        .asSequence()
        .any { it in viewers }
}
