/*
 * Seeds a group with one banned member, then queues the diagnostics dump job and captures
 * everything it writes to System.err. The test polls the capture until a licence line shows up or
 * ten seconds pass. It then expects the service, role and project permission headers, the group's
 * tree line and the member line carrying the banned mark.
 */
package jetbrains.jetpass.userManagement.diagnostics

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

import org.junit.jupiter.api.Test
import kotlin.test.assertTrue

class DiagnosticsDumpUserJobTest : ModuleTest() {
    @Test
    fun `the dump logs services, roles, projects and the group tree`() {
        transaction {
            val group = XdUserGroup.new("Dumped Group")
            group.users.add(XdUser.new("dumpeduser").apply { banned = true })
        }
        val log = ByteArrayOutputStream()
        val err = System.err
        // The capture must be in place before queue(), since the job may start writing at once;
        // the autoflushing PrintStream lets log.toString() see each printed line while the loop
        // polls.
        System.setErr(PrintStream(log, true))
        try {
            DiagnosticsDumpUserJob.queue()
            val deadline = System.currentTimeMillis() + 10_000
            // The licences come last; here the reader refuses the root service's empty key and the section ends there
            while (listOf("no license", "has license", "dumpLicenses").none { it in log.toString() } && System.currentTimeMillis() < deadline) Thread.sleep(100)
        } finally {
            // Restoring System.err in finally means an exception from queue() cannot leave later
            // tests writing into this buffer.
            System.setErr(err)
        }
        val text = log.toString()
        listOf("Permissions of service ", "Permissions of role ", "Roles granted to project ",
                "  Dumped Group direct members: 1, subgroups: 0", "    dumpeduser [banned]").forEach {
            assertTrue(it in text, "no \"$it\" in the log:\n$text")
        }
    }
}
