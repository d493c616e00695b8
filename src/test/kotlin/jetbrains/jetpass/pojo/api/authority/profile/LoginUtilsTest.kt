/*
 * Pins the behaviour of LoginUtils and EmailUtils: cleaning raw text into a valid login, replacing
 * and cutting the numeric counter (increment turns "bob2" into "bob3", not "bob23"), and reducing
 * URI or email forms to a user name.
 */
package jetbrains.jetpass.pojo.api.authority.profile

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LoginUtilsTest {
    @Test
    fun `fix makes valid logins`() {
        assertEquals("John_Smith", LoginUtils.fix("  John Smith "))
        // The " / " run collapses to one underscore, the "!" is dropped and the dot is kept.
        assertEquals("a_b.c", LoginUtils.fix("a / b.c!"))
        assertEquals("", LoginUtils.fix(null))
        assertTrue(LoginUtils.isValidLogin(LoginUtils.fix("Jürgen O'Neil <x>")))
        assertFalse(LoginUtils.isValidLogin(""))
        assertNotNull(LoginUtils.getErrorReason("a b"))
        assertNull(LoginUtils.getErrorReason("a.b-c_1"))
    }

    @Test
    fun `increment replaces the counter and cutLoginCounter removes it`() {
        // findUniqueLogin feeds each result back with the next counter
        assertEquals("bob3", LoginUtils.increment(LoginUtils.increment("bob", 2), 3))
        // Trailing digits are cut, but an all-digit login is kept whole.
        assertEquals("bob", LoginUtils.cutLoginCounter("bob12"))
        assertEquals("42", LoginUtils.cutLoginCounter("42"))
    }

    @Test
    fun `uri and email forms reduce to a user name`() {
        // The last path segment is taken, and the trailing slash is ignored.
        assertEquals("bob", LoginUtils.tryStripFromUri("https://openid.example.com/users/bob/"))
        assertEquals("bob", EmailUtils.getUsernameOrEmail("bob@example.com"))
        assertEquals("bob", EmailUtils.getUsernameOrEmail("bob"))
        assertNull(EmailUtils.getUsernameFromEmail("not an email"))
    }
}
