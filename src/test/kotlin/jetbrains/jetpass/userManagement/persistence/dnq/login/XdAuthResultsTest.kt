/*
 * Checks how authentication results group their attempts. calculateFoundUsers builds one entry per
 * user that an attempt resolves to, either directly or through that user's details, and marks
 * whether that user holds the results. Attempts with no user are listed separately, and deleting
 * details, attempts or users prunes what the results hold.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.login

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.flush
import jetbrains.jetpass.userManagement.persistence.dnq.loginContext
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdCoreAuthModule
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XdAuthResultsTest : ModuleTest() {

    @Test
    fun `attempts are grouped by resolved user and go with their details, found users and target`() {
        transaction {
            val module = XdCoreAuthModule.instance
            val owner = XdUser.new("owner")
            val other = XdUser.new("other")
            val details = XdLoginUserDetails.new("other", "Tq8#rLw2-zX", module).also { other.details.add(it) }
            // One attempt points at the other user's details, one at the other user, one at the
            // owner and one at nobody.
            val byDetails = XdAuthAttempt.new(module, "{}", details, null)
            val byOther = XdAuthAttempt.new(module, null, null, other)
            val byOwner = XdAuthAttempt.new(module, null, null, owner)
            val nobody = XdAuthAttempt.new(module, null, null, null)
            val context = XdLoginContext.new(loginContext)
            val results = XdAuthResults.new(owner, other, listOf(byDetails, byOther, byOwner, nobody), context)
            results.coreCredentials = XdHashedCoreCredentials.fromError("other", "wrong-password")
            // The login context copies its address and access time from loginContext.
            assertEquals("10.0.0.1" to 1000L, context.address to context.accessTime)

            // Entries are keyed by user. The details-based attempt counts for the user who owns
            // those details.
            val found = results.calculateFoundUsers().toList().associateBy { it.user }
            assertEquals(setOf(owner, other), found.keys)
            assertEquals(setOf(byDetails, byOther), found.getValue(other).attempts.toList().toSet())
            // ownCredentials is true for the owner of the results and false for the other user.
            assertEquals(true to false, found.getValue(owner).ownCredentials to found.getValue(other).ownCredentials)
            assertEquals(listOf(nobody), results.getNoUserAttempts().toList())
            // Calling calculateFoundUsers a second time still yields two entries, not duplicates.
            assertEquals(2, results.calculateFoundUsers().size())
            flush()

            // Deleting the details also removes the attempt that referred to them.
            details.delete()
            flush()
            assertTrue(byDetails.isRemoved)
            byOwner.delete()
            flush()
            // With the owner's own attempt gone, the found users keep only the other user.
            assertEquals(listOf(other), results.foundUsers.toList().map { it.user })

            other.delete()
            flush()
            // Deleting the other user clears the owner's tryAuthResults and leaves no attempt
            // whose similarUser is the owner.
            assertNull(owner.tryAuthResults)
            assertEquals(0, XdAuthAttempt.query(XdAuthAttempt::similarUser eq owner).size())
        }
    }
}
