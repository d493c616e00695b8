/*
 * Checks how a user profile keeps its email, Jabber, avatar, locale and VCS name data inside
 * database transactions. The first test follows an email change through the pending, unverified
 * stage and then applies it with its verification code. The second shows that email user details
 * set the profile email and its verified flag, and that their address must be unique. The third
 * covers avatar replacement, the list of accepted locales, and turning the first profile email
 * into a VCS user name. Each check runs inside `transaction`, and some call `flush()` so that
 * derived profile data is written before it is read.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.api.authority.profile.DefaultAvatar
import jetbrains.jetpass.api.authority.profile.GRAvatar
import jetbrains.jetpass.api.authority.profile.URLAvatar
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.UserAlreadyExistsException
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdCoreAuthModule
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull

import kotlin.test.assertTrue

class XdProfileTest : ModuleTest() {
    /**
     * Builds an anonymous `URLAvatar` whose `avatarUrl` and picture URL are both the given string.
     * This lets the same helper supply a plain http address (stored as `XdURLAvatar`) and a
     * `data:` address (stored as `XdDataAvatar`).
     */
    private fun urlAvatar(url: String) = object : URLAvatar {
        override val avatarUrl = url
        override fun getPictureUrl() = url
    }

    @Test
    fun `a verified email is kept while a new one waits for its code, which verify then applies`() {
        transaction {
            val profile = XdUser.new("pam").profile
            // Without the flag the contact is stored unverified. Setting the same address again
            // with `true` marks it verified.
            profile.setEmail("pam@example.com")
            assertFalse(profile.email!!.verified)
            profile.setEmail("pam@example.com", true)
            assertTrue(profile.email!!.verified)

            // Once verification is required, a new address no longer replaces the verified one. It
            // waits in `unverifiedEmail` until its code is used.
            XdPublicSettings.instance.emailVerificationRequired = true
            profile.setEmail("pam@example.org")
            assertEquals("pam@example.com", profile.email!!.email)
            val pending = profile.unverifiedEmail!!
            assertEquals("pam@example.org", pending.email)
            // `withVerificationURL` hands the URL to the lambda, and the identity lambda returns
            // it unchanged. The test can then check that the 64-character code appears in the URL.
            val url = pending.withVerificationURL { it }
            val code = pending.verificationCode!!
            assertEquals(64, code.length)
            assertTrue(code in url)
            assertTrue(profile.isEmailVerificationMessageSent())

            // `verify` applies the pending address and returns the contact that is now the profile
            // email. Using the same code a second time returns null, so each code works once.
            assertEquals(profile.email, XdContact.verify(code))
            assertEquals("pam@example.org", profile.email!!.email)
            assertTrue(profile.email!!.verified)
            assertNull(XdContact.verify(code))

            // The block runs only for users whose email is still unverified while verification is
            // required. Pam's address is verified, so only Pat's address is collected.
            val gated = mutableListOf<String>()
            val pat = XdUser.new("pat").also { it.profile.setEmail("pat@example.com") }
            listOf(profile.user, pat).forEach { XdPublicSettings.whenRequiredEmailNotVerified(it) { email -> gated.add(email) } }
            assertEquals(listOf("pat@example.com"), gated)
            XdPublicSettings.instance.emailVerificationRequired = false

            // A verified Jabber address does not stay in place when another one is set. The new
            // contact replaces it unverified, unlike the email case above.
            profile.setJabber("pam@jabber.org", true)
            profile.setJabber("pam@jabber.net")
            assertFalse(profile.jabber!!.verified)
        }
    }

    @Test
    fun `details contacts verify the profile, email details need a unique email`() {
        transaction {
            val user = XdUser.new("rob")
            // Email user details carry their own email contact and a password. Adding them to the
            // user and flushing fills in the profile email, which is unverified at first.
            val details = XdEmailUserDetails.new(EmailContactImpl("rob@example.com"), XdCoreAuthModule.instance, "Tq8#rLw2-zX")
            user.details.add(details)
            flush()
            assertFalse(user.profile.email!!.verified)
            // Marking the details contact verified also marks the profile email verified once it
            // is flushed.
            details.createOrUpdateEmailContact("rob@example.com", true)
            flush()
            assertTrue(user.profile.email!!.verified)
            assertTrue(user.isVerifiedEmail("rob@example.com"))
            // After switching away and back, the address that matches the verified details contact
            // comes back verified.
            user.profile.setEmail("other@example.com")
            user.profile.setEmail("rob@example.com")
            assertTrue(user.profile.email!!.verified)
        }
        // This runs in its own transaction because a second details entity with an existing
        // address fails with `UserAlreadyExistsException`.
        assertFailsWith<UserAlreadyExistsException> {
            transaction {
                XdUser.new("rob2").details.add(XdEmailUserDetails.new(EmailContactImpl("rob@example.com"), XdCoreAuthModule.instance))
            }
        }
        refused("Email is required") { XdUser.new("rob3").details.add(XdEmailUserDetails.new(null, XdCoreAuthModule.instance)) }
    }

    @Test
    fun `avatars are replaced and deleted, locales must be known, the first profile email becomes a VCS name`() {
        transaction {
            val user = XdUser.new("sue")
            val profile = user.profile
            profile.setEmail("sue@example.com")
            flush()
            // After the flush, the first profile email appears among the user's VCS user names.
            assertTrue("sue@example.com" in user.vcsUserNames.toList().map { it.name })

            // Setting a Gravatar twice keeps the same `XdGravatar` entity instead of creating a
            // new one.
            profile.setAvatar(object : GRAvatar { override fun getPictureUrl() = null })
            val gravatar = assertIs<XdGravatar>(profile.avatar)
            profile.setAvatar(object : GRAvatar { override fun getPictureUrl() = null })
            assertEquals(gravatar, profile.avatar)

            // Changing the avatar kind deletes the previous avatar entity. A URL avatar returns
            // its stored URL from `getAvatarURL(null, null)`.
            profile.setAvatar(urlAvatar("http://img.test/sue.png"))
            val url = assertIs<XdURLAvatar>(profile.avatar)
            assertTrue(gravatar.isRemoved)
            assertEquals("http://img.test/sue.png", url.getAvatarURL(null, null))
            // A `data:` URL is stored as `XdDataAvatar`, and the URL avatar before it is removed.
            profile.setAvatar(urlAvatar("data:image/png;base64,iVBORw0KGgo="))
            assertIs<XdDataAvatar>(profile.avatar)
            assertTrue(url.isRemoved)
            // A default avatar clears the field instead of storing an entity.
            profile.setAvatar(object : DefaultAvatar { override fun getPictureUrl() = null })
            assertNull(profile.avatar)

            // "de" is accepted, while "xx" is refused with `DataWriteException`. Assigning null
            // clears the backing `_locale` property.
            profile.locale = object : Locale { override val name = "de" }
            assertEquals("de", profile.locale!!.name)
            assertFailsWith<DataWriteException> { profile.locale = object : Locale { override val name = "xx" } }
            profile.locale = null
            assertNull(profile._locale)
        }
    }
}
