/*
 * Tests user creation and lifecycle: register and invite, login uniqueness and renames, the
 * end-user agreement gate, and admin rights derived from roles. It also defines loginContext,
 * flush and refused, which the other test files of this package import. Tests that switch on
 * autoJoin or the agreement switch it off again before their transaction ends.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.notification.NotificationException
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.spring.resolveBean
import jetbrains.jetpass.userManagement.persistence.UserAlreadyExistsException
import jetbrains.jetpass.userManagement.persistence.authmodule.CoreAuthModuleHolder
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdCoreAuthModule
import jetbrains.jetpass.userManagement.persistence.password.WeakPasswordValidationException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull

import kotlin.test.assertTrue

/**
 * A fixed login context. Other tests compare stored access times with its value of 1000 ms.
 */
val loginContext = object : LoginContext {
    override fun getAddress() = "10.0.0.1"
    override fun getUserAgent() = "test"
    override fun getAccessTime() = 1000L
    override fun getClientServiceId(): String? = null
}

/**
 * Flushes the current session without ending the transaction. Effects that appear only at flush,
 * such as VCS names and login renames, can then be checked inside the same transaction.
 */
fun flush() = DnqUtils.getCurrentTransientSession().flush()

/** Runs the block in a session that must fail with a message containing the text. */
fun ModuleTest.refused(text: String, block: () -> Unit) {
    // assertFails catches whatever the transaction throws, including failures raised when it
    // commits. A null message becomes empty, so the containment check fails and shows that empty
    // message.
    val message = assertFails { transaction { block() } }.message.orEmpty()
    assertTrue(text in message, message)
}

class XdUserTest : ModuleTest() {

    @Test
    fun `register makes a user with a profile and an unverified email, in the auto-join groups`() {
        transaction {
            val group = XdUserGroup.new("Newcomers").apply { autoJoin = true }
            // The email is stored trimmed and unverified, both on the returned details and on the
            // user's profile.
            val details = XdUser.register(null, " ann@example.com ", "ann", "Tq8#rLw2-zX", loginContext) as XdLoginUserDetails
            val user = details.user
            assertEquals("ann" to "ann", user.login to user.visibleName)
            assertEquals("ann@example.com", details.email!!.email)
            assertFalse(details.email!!.verified)
            assertEquals("ann@example.com", user.profile.email!!.email)
            assertTrue(user.groups.contains(group))

            // the visible name falls back to the user part of the email, the login is made unique
            val second = XdUser.register("", "ann@example.org", "ann", "Tq8#rLw2-zY", loginContext).user
            assertEquals("ann" to "ann1", second.visibleName to second.login)
            // without a login, the user and its details share the one derived from the name
            val bea = XdUser.register("Bea", "bea@example.org", null, "Tq8#rLw2-zX", loginContext) as XdLoginUserDetails
            assertEquals(bea.user.login, bea.login)
            group.autoJoin = false
        }
        // The registration's transaction must fail with the email validation message.
        refused("should be valid email") { XdUser.register("Bad", "not an email", "bad", "Tq8#rLw2-zX", loginContext) }
        val holder = resolveBean(CoreAuthModuleHolder::class.java)
        // Policy 3 rejects the short password. The finally block sets the shared bean back to 0
        // even when the assertion fails.
        holder.passwordStrengthPolicy = 3
        try {
            assertFailsWith<WeakPasswordValidationException> {
                transaction { XdUser.register("Weak", "weak@example.com", "weak", "abc", loginContext) }
            }
        } finally {
            holder.passwordStrengthPolicy = 0
        }
    }

    @Test
    fun `invite makes a user with email details and a token that never expires, then fails to mail with SMTP off`() {
        transaction {
            // The user and token are created before mailing fails, and both remain in the open
            // session for the checks that follow.
            val e = assertFailsWith<NotificationException> { XdUser.invite(" carl@example.com ", "http://base") }
            assertEquals("Email notifications are disabled", e.message)
            // The login and visible name are both taken from the part of the address before the @
            // sign.
            val user = XdUser.query(XdUser::login eq "carl").first()
            assertEquals("carl", user.visibleName)
            val details = user.details.toList().single() as XdEmailUserDetails
            assertEquals("carl@example.com", details.email!!.email)
            // The token has 64 characters and no expiry, and it points at the email details.
            val token = assertNotNull(user.passwordRestoreToken)
            assertEquals(64, token.code.length)
            assertNull(token.expiresAt)
            assertEquals(details, token.details)

            // A second invite for the same address is refused, even without a base URL.
            assertFailsWith<UserAlreadyExistsException> { XdUser.invite("carl@example.com", null) }
        }
    }

    @Test
    fun `new users get a unique trimmed login and a VCS name, renames reach their login details, the guest stays`() {
        transaction {
            val group = XdUserGroup.new("Everyone").apply { autoJoin = true }
            // The login is trimmed, and autoJoin groups gain the user at creation.
            val dave = XdUser.new(" dave ", "Dave")
            assertEquals("dave", dave.login)
            assertNotNull(dave.created)
            assertTrue(dave.groups.contains(group))
            // A taken login gets a numeric suffix, so a second request for dave becomes dave1.
            assertEquals("dave1", XdUser.new("dave").login)
            assertTrue(XdUser.isLoginUsed("dave", null))
            // isLoginUsed skips the user whose uuid is passed, so a user's own login does not
            // count as taken.
            assertFalse(XdUser.isLoginUsed("dave", dave.uuid))

            val details = XdLoginUserDetails.new("dave", "Tq8#rLw2-zX", XdCoreAuthModule.instance)
            dave.details.add(details)
            flush()
            // Once login details are attached and flushed, the user gets a VCS user name equal to
            // its login.
            assertEquals(listOf("dave"), dave.vcsUserNames.toList().map { it.name })
            dave.login = "david"
            flush()
            // Renaming the user and flushing also updates the login on its login details.
            assertEquals("david", details.login)
            group.autoJoin = false
        }
        // Logins containing whitespace are refused, and a committed uuid cannot be changed. The
        // guest user cannot be deleted and keeps its login.
        refused("login contains whitespace") { XdUser.new("no spaces allowed") }
        refused("UUID change is not allowed") { XdUser.query(XdUser::login eq "david").first().uuid = "other" }
        refused("not destroyable") { XdGuestUser.instance.delete() }
        transaction { assertEquals("guest", XdGuestUser.instance.login) }
    }

    @Test
    fun `the end-user agreement gate runs until a consent of the current major version is accepted`() {
        transaction {
            val agreement = XdPublicSettings.instance.endUserAgreement
            agreement.enabled = true
            agreement.text = "Terms"
            agreement.requiredForREST = true
            agreement.majorVersion = 1
            val user = XdUser.new("erin")
            var gated = 0
            // gated counts how many times whenNotAccepted runs its block for this user.
            val gate = { XdEndUserAgreement.whenNotAccepted(user) { gated++ } }

            gate()
            val consent = user.acceptEndUserAgreement("1.2.3.4")
            // After acceptance the block does not run, so the count stays at 1.
            gate()
            assertEquals(1, gated)
            // A change to the minor version keeps the consent accepted. Only raising the major
            // version reopens the gate.
            agreement.minorVersion = 5
            assertTrue(consent.isAccepted)
            agreement.majorVersion = 2
            gate()
            assertEquals(2, gated)
            // Accepting again returns the same consent row rather than creating a new one.
            assertEquals(consent, user.acceptEndUserAgreement(null))
            user.revokeEndUserAgreementConsent()
            // Once consent is revoked, the gate runs again, bringing the count to 3.
            gate()
            assertEquals(3, gated)
            // The block does not run for the guest user.
            XdEndUserAgreement.whenNotAccepted(XdGuestUser.instance) { gated++ }
            assertEquals(3, gated)
            agreement.enabled = false
            agreement.text = null
        }
        // Enabling the agreement while it has no text fails at commit, with a message naming the
        // text property.
        refused("[text]") { XdPublicSettings.instance.endUserAgreement.enabled = true }
    }

    @Test
    fun `admin comes from the low-level permission on the global project, a groupless user is in All Users`() {
        transaction {
            val user = XdUser.new("fay")
            assertFalse(user.isAdmin())
            // A user with no groups is still a transitive member of the root group.
            assertEquals(listOf(XdRoots.rootUserGroup), user.transitiveGroups.toList())
            val group = XdUserGroup.new("Staff").apply { addUser(user) }
            assertEquals(setOf(group, XdRoots.rootUserGroup), user.transitiveGroups.toList().toSet())

            val role = XdRole.new("low-admin", "Low admin")
            // The role gets the built-in low-level admin permission of the root service.
            role.permissions.add(XdRootService.instance.permissions.first(XdPermission::key eq BuiltinPermission.lowLevelJetPassAdminPermissionKey))
            // Granting that role to the group in the global project makes the group's member an
            // admin once the session is flushed.
            XdProjectRole.findOrNew(group, XdRoots.globalProject, role)
            flush()
            assertTrue(user.isAdmin())
        }
    }
}
