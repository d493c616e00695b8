/*
 * Checks that a permanent token stores only a SHA-256 hex digest of its generated secret and can
 * later be found by that secret. The secret leaves the first transaction as its result, and later
 * transactions look the token up by it. The access log is flushed before lastAccessTime is
 * checked.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import org.apache.commons.codec.digest.DigestUtils
import org.junit.jupiter.api.Test

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class XdPermanentTokenTest : ModuleTest() {

    @Test
    fun `a permanent token keeps only the sha256 of its secret and is found, with an access, by the secret`() {
        // The plain secret exists only as the return value of generateSecret. It is carried out of
        // the transaction here because the entity keeps only its hash.
        val secret = transaction {
            val user = XdUser.new("permanent")
            val token = XdPermanentToken.new("ci", user, listOf(XdService.new("scope", "Scope")))
            val secret = token.generateSecret()
            // The stored value equals commons-codec's sha256Hex of the secret, so a lookup can
            // hash the secret it is given and compare.
            assertEquals(DigestUtils.sha256Hex(secret), token.secretHash)
            assertEquals("permanent", token.username)
            secret
        }
        transaction {
            assertEquals("ci", XdPermanentToken.find(secret)?.name)
            // Appending one character to the secret gives a different hash, so nothing is found.
            assertNull(XdPermanentToken.find(secret + "x"))
        }
        (application.context.getBean("accessLogSaver") as AccessLogSaver).flush()
        transaction { assertNotNull(XdPermanentToken.find(secret)!!.lastAccessTime) }

        // A token with an empty scope list is refused with EmptyFieldException once its secret is
        // generated. The whole transaction sits inside assertFailsWith so the failure ends it.
        assertFailsWith<EmptyFieldException> {
            transaction { XdPermanentToken.new("empty", XdUser.new("empty"), emptyList()).generateSecret() }
        }
    }
}
