/*
 * Checks how an SSH public key attached to a user is parsed, written back in OpenSSH form and
 * fingerprinted, and how VCS user names are looked up per user. Every step runs inside a
 * transaction block from ModuleTest. The shared refused helper expects its whole transaction to
 * fail and checks the failure message.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.ssh.PublicKeyParseException
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals

import kotlin.test.assertTrue

class XdSshPublicKeyTest : ModuleTest() {
    /**
     * One base64 key body used by every case. Only the type prefix and the comment placed around
     * it change from case to case.
     */
    private val blob = "AAAAC3NzaC1lZDI1NTE5AAAAIPcA91HHXEL2VsPV4CpIKRo9MTaVsNsthEUtJvyLCStz"

    @Test
    fun `keys keep their comment or fall back to the user, and a fingerprint is stored once`() {
        transaction {
            val user = XdUser.new("tom")
            val key = XdSshPublicKey.create(user, "ssh-ed25519 $blob alice@host")
            // The fingerprint is stored in SHA256 form, and getOpenSshKey gives back the type,
            // body and comment exactly as they were supplied.
            assertTrue(key.fingerPrint.startsWith("SHA256:"))
            assertEquals("ssh-ed25519 $blob alice@host", key.getOpenSshKey())
            key.comment = null
            // With the comment cleared, getOpenSshKey fills the comment slot with the owner's
            // login, a comma and the owner's uuid.
            assertEquals("ssh-ed25519 $blob tom, ${user.uuid}", key.getOpenSshKey())
            // The same body under a different key type is refused, and so is text that is not
            // base64.
            assertFailsWith<PublicKeyParseException> { XdSshPublicKey.create(user, "ssh-rsa $blob") }
            assertFailsWith<PublicKeyParseException> { XdSshPublicKey.create(user, "not base64!") }
        }
        // The first transaction committed a key with this body, so a key made from the bare body
        // for another user fails with a message naming fingerPrint. Each fingerprint can be stored
        // only once.
        refused("[fingerPrint]") { XdSshPublicKey.create(XdUser.new("una"), blob) }
    }

    @Test
    fun `a VCS user name is found or created per user`() {
        transaction {
            val user = XdUser.new("vic")
            val name = XdVCSUserName.findOrCreate(user, "vic@vcs")
            // findOrCreate returns the existing row for the same user and name. A different user
            // gets its own row, even for the same name.
            assertEquals(name, XdVCSUserName.findOrCreate(user, "vic@vcs"))
            assertNotEquals(name, XdVCSUserName.findOrCreate(XdUser.new("wes"), "vic@vcs"))
        }
    }
}
