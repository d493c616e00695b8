/*
 * Covers PublicKeyUtil.load on OpenSSH public key text: parsing Ed25519, ECDSA and RSA lines into
 * algorithm, fingerprint, comment and normalised forms, reading a bare base64 blob, and throwing
 * PublicKeyParseException on malformed input.
 */
package jetbrains.jetpass.ssh

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class PublicKeyUtilTest {
    // Made by ssh-keygen; fingerprints as "ssh-keygen -l" prints them
    private val ed25519 = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIKmxOWNoCpeuuRPc6Krb7Hl4hUvHppN1BuUOqBWTXDv9 alice@host"
    private val ecdsa = "ecdsa-sha2-nistp256 AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBNOckt4O6VBNy5ruql2nkY+W9IF1/PtWpimf1PCPYUJlB31fHeH78ssrm86ZmYYAoGkVTb9yDthwY6QcH1jOA+Q= alice@host"
    private val rsa = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAAAgQCxToVoABlEZqYEkT9db4UvywDUqFL+PR8Vq/SBRot488afq1IqvJTkk788NXwAJ9DAgb6II4nSgKiDIntVkVqeXPonsHMzIRJp3BLNpztHvtpn61ce/iz8pTzArndfL/9i0fggy9W2UIoS/tQ8OYHJhhfULpHhpAfLIvkc6Oh4aQ== alice@host"

    @Test
    fun `loads OpenSSH lines of each key type`() {
        listOf(
                Triple(ed25519, "EdDSA", "SHA256:u35ObldVBkZEH/DO6tye8moC7cx+50bLQO7Dqf2NHhc"),
                Triple(ecdsa, "EC", "SHA256:XQNjF5F8ptPdujNg3sJWFtEIw4KMjmu0r3Ftmy9YDfk"),
                Triple(rsa, "RSA", "SHA256:oL9Q9TJqmlVrVL5ErSJLBEZRP8WDwtzoS/VNOfQ+Nl0")
        ).forEach { (line, algorithm, fingerPrint) ->
            val key = PublicKeyUtil.load("  $line\n")
            // The algorithm names are those of the Java key, so Ed25519 reports "EdDSA" and ECDSA
            // reports "EC".
            assertEquals(algorithm, key.publicKey.algorithm)
            assertEquals(fingerPrint, key.fingerPrint)
            assertEquals("alice@host", key.comment)
            // openSSH equals the fixture line, so the spaces and the newline around the input have
            // been stripped.
            assertEquals(line, key.openSSH)
            assertEquals(line.split(" ")[1], key.base64)
        }
    }

    @Test
    fun `bare base64 without comment is a key too`() {
        val key = PublicKeyUtil.load(ed25519.split(" ")[1])
        assertNull(key.comment)
        // openSSH still begins with the type name, which load can only have taken from the blob,
        // and it ends without a comment.
        assertEquals(ed25519.substringBeforeLast(" "), key.openSSH)
    }

    @Test
    fun `refuses bad input`() {
        assertFailsWith<PublicKeyParseException> { PublicKeyUtil.load("") }
        assertFailsWith<PublicKeyParseException> { PublicKeyUtil.load("ssh-rsa not*base64") }
        // A valid Ed25519 blob under an "ssh-rsa" label, so the named type disagrees with the
        // blob.
        assertFailsWith<PublicKeyParseException> { PublicKeyUtil.load(ed25519.replace("ssh-ed25519 ", "ssh-rsa ")) }
        // Blob cut short: the type still reads, the key does not
        assertFailsWith<PublicKeyParseException> { PublicKeyUtil.load(rsa.split(" ")[1].substring(0, 60)).publicKey }
    }
}
