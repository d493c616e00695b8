/*
 * Checks the duplicate-user search algorithms. Each one fills a shared map of clusters keyed by
 * cluster id and reports its progress through a callback. Login and visible-name matches go into
 * one name cluster, and profile emails go into an email cluster. The second test takes the plugin
 * from the running module's manager and checks that it groups users by normalised visible name.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.queryOf

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FindUserDuplicatesTest : ModuleTest() {

    @Test
    fun `logins without counters, visible names and profile emails put distinct users into clusters`() {
        transaction {
            // The three users are built so that each pair overlaps on a different field: login
            // stem, visible name or email.
            val smith = XdUser.new("jsmith", "John Smith")
            val smith2 = XdUser.new("jsmith2", "J. Doe")
            val doe = XdUser.new("jdoe", "john-smith")
            // The two emails differ only in letter case and are expected to fall under one
            // lower-case key.
            smith.profile.setEmailWithoutVerification("Ann@Example.org", false)
            smith2.profile.setEmailWithoutVerification("ann@example.org", false)
            val among = XdUser.queryOf(smith, smith2, doe)

            val clusters = mutableMapOf<String, UserDuplicateCluster>()
            val progress = mutableListOf<Int>()
            val algorithms = listOf(FindDuplicateLoginAlgorithm(), FindDuplicateVisibleNamePlugin(), FindDuplicateProfileEmailAlgorithm())
            // The algorithms run in sequence over the same cluster map and progress list, so their
            // results and progress counts add up.
            algorithms.forEach { it.findDuplicates(clusters, among, progress::add) }

            // Progress counts from 0 for each algorithm, once per user considered: three users for
            // login, three for visible name, and two for email, since only two users have an
            // email.
            assertEquals(listOf(0, 1, 2, 0, 1, 2, 0, 1), progress)
            // getTotal gives the same counts: 3, 3 and 2.
            assertEquals(listOf(3, 3, 2), algorithms.map { it.getTotal(among) })
            // The keys show the normalising. "jsmith2" loses its trailing digits and becomes
            // "jsmith". "John Smith" and "john-smith" become "johnsmith". "J. Doe" becomes "jdoe"
            // and meets the login "jdoe". Logins and names share one key space.
            assertEquals(mapOf("jsmith" to setOf(smith, smith2), "johnsmith" to setOf(smith, doe), "jdoe" to setOf(doe, smith2)),
                    clusters.getValue(NameUserCluster.ID).duplicateCandidates.mapValues { (_, v) -> v.map { it.user }.toSet() })
            assertEquals(mapOf("ann@example.org" to listOf(smith, smith2)),
                    clusters.getValue(EmailUserCluster.ID).duplicateCandidates.mapValues { (_, v) -> v.map { it.user } })

            assertTrue(algorithms.all { it.supports(Reliability.NAME_EMAIL) })
            // Only the email algorithm does not support the SOMETHING reliability level.
            assertEquals(listOf(true, true, false), algorithms.map { it.supports(Reliability.SOMETHING) })
        }
    }

    @Test
    fun `the started module's manager holds the visible name plugin, which clusters equal names`() {
        // The manager of the started module is expected to hold exactly one plugin.
        val plugin = (application.context.getBean("findUserDuplicatesManager") as FindUserDuplicatesManager).plugins.single()
        transaction {
            val users = listOf(XdUser.new("plugin-js1", "John Smith"), XdUser.new("plugin-js2", "john smith"), XdUser.new("plugin-jd", "Jane Doe"))
            val clusters = mutableMapOf<String, UserDuplicateCluster>()
            plugin.findDuplicates(clusters, XdUser.queryOf(*users.toTypedArray()), {})
            assertTrue(plugin is FindDuplicateVisibleNamePlugin)
            // Only the "Name" cluster is filled, and "Jane Doe" has no match, so the only group is
            // the two "John Smith" spellings under "johnsmith".
            assertEquals(mapOf("Name" to mapOf("johnsmith" to users.take(2))),
                    clusters.mapValues { (_, c) -> c.duplicateCandidates.mapValues { (_, v) -> v.map { it.user } } })
        }
    }
}
