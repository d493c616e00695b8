/*
 * Checks licence handling in a test setup where every licence key fails to read. It covers the
 * host licence cache, service licences and their seats, auto-join groups, banning of users over
 * the limit, and the service version history. Each test splits its steps into separate
 * transactions where a later check has to see what an earlier commit stored, or where one failing
 * commit must not take earlier changes with it.
 */
package jetbrains.jetpass.userManagement.persistence.license

import jetbrains.exodus.database.exceptions.CantRemoveEntityException
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.reader.EmptyLicenseKeyException
import jetbrains.ring.license.reader.LicenseReadException

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.startsWith
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.union

import org.joda.time.DateTime
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HubLicenseCacheTest : ModuleTest() {
    /**
     * A getter, so the licence cache bean is fetched from the application context on each use.
     */
    private val cache get() = application.context.getBean("licenseCache") as HubLicenseCache

    @Test
    fun `every licence key is refused, so the host licence is invalid, new users are still let in and not banned`() {
        transaction {
            val settings = XdRoots.hubLicense
            // Without a key the host licence is invalid, and both checking and applying
            // constraints fail with EmptyLicenseKeyException.
            assertFalse(cache.isHubLicenseValid())
            assertFailsWith<EmptyLicenseKeyException> { cache.checkLicense(settings) }
            assertFailsWith<EmptyLicenseKeyException> { cache.applyConstraints(settings) }
            // Once a name and key are set, any key fails to read with LicenseReadException, both
            // when checking the licence and when building the host licence checker.
            settings.licenseName = "host"
            settings.licenseKey = "any key"
            assertFailsWith<LicenseReadException> { cache.checkLicense(settings) }
            assertFailsWith<LicenseReadException> { cache.getHostLicenseChecker() }
            assertFalse(cache.isHubLicenseValid())
            // Even with no valid licence, a newly created user is licensed and, as the next
            // transaction confirms, not banned.
            assertTrue(settings.isLicensedFor(XdUser.new("late-user")))
        }
        transaction {
            assertFalse(XdUser.query(XdUser::login eq "late-user").first().banned)
            // Reading the available licence count fails with InvalidLicenseException when the host
            // licence cannot be read.
            assertFailsWith<InvalidLicenseException> { XdRoots.hubLicense.availableLicenses }
        }
        // Deleting the hub licence entity is refused with CantRemoveEntityException, and the host
        // service still has its licence afterwards.
        assertFailsWith<CantRemoveEntityException> { transaction { XdRoots.hubLicense.delete() } }
        transaction { assertNotNull(XdRoots.rootService.hostService.license) }
    }

    @Test
    fun `an empty service licence lets everyone in, with a key it cannot be read, so no seat can be added and a new one cannot be saved`() {
        transaction {
            val service = XdService.new("svc-licence", "Licensed service")
            // A licence with no key lets any user in.
            service.license = XdLicenseSettings.new()
            assertTrue(service.isLicensedFor(XdUser.new("seat-user")))
        }
        fun service() = XdService.query(XdService::key eq "svc-licence").first()
        fun user() = XdUser.query(XdUser::login eq "seat-user").first()
        // The key is committed in its own transaction so that the later transactions read a
        // service licence that has one.
        transaction { service().license!!.apply { licenseName = "service"; licenseKey = "any key" } }
        transaction { assertFailsWith<LicenseReadException> { service().isLicensedFor(user()) } }
        assertFailsWith<LicenseReadException> { transaction { service().license!!.users.add(user()) } }
        // A new licence with an unreadable key cannot be saved: the whole transaction fails with
        // LicenseReadException.
        assertFailsWith<LicenseReadException> {
            transaction {
                XdLicenseSettings.new().apply {
                    this.service = XdService.new("svc-other", "Other service")
                    licenseName = "other"
                    licenseKey = "any key"
                }
            }
        }
        transaction { assertEquals(0, service().license!!.users.toList().size) }
    }

    @Test
    fun `a keyless licence with an auto-join group gives new users and group joiners a seat, leaving takes it away`() {
        transaction {
            // The first licence auto-joins the root user group, which gives every new user a seat.
            // The second auto-joins only "Seat group".
            XdService.new("svc-auto", "Auto").license = XdLicenseSettings.new().apply { autoJoinGroups.add(XdRoots.rootUserGroup) }
            XdService.new("svc-group", "Group").license = XdLicenseSettings.new().apply { autoJoinGroups.add(XdUserGroup.new("Seat group")) }
        }
        fun seats(key: String) = XdService.query(XdService::key eq key).first().license!!.users.toList().map { it.login }
        fun group() = XdUserGroup.query(XdUserGroup::name eq "Seat group").first()
        // Each step commits before the next one reads the seats: user creation, joining the group,
        // leaving it.
        transaction { XdUser.new("ivy") }
        transaction { assertTrue("ivy" in seats("svc-auto")) }
        transaction { group().addUser(XdUser.query(XdUser::login eq "ivy").first()) }
        transaction { assertEquals(listOf("ivy"), seats("svc-group")) }
        // Leaving the auto-join group takes the seat in that service away again.
        transaction { group().removeUser(XdUser.query(XdUser::login eq "ivy").first()) }
        transaction { assertEquals(emptyList(), seats("svc-group")) }
    }

    @Test
    fun `extra users are banned down to the limit, the guest kept first, and an unlimited count bans nobody`() {
        transaction { (1..3).forEach { XdUser.new("extra-$it") } }
        transaction {
            val guest = assertNotNull(XdRoots.guest)
            // A function reference is passed to banExtraUsers so the query of the three extra
            // users plus the guest is rebuilt each time it is needed.
            fun users() = XdBaseUser.query(XdBaseUser::login startsWith "extra-") union XdBaseUser.queryOf(guest)
            // Int.MAX_VALUE as the limit bans no one.
            banExtraUsers(::users, Int.MAX_VALUE, { HubApplicationDescriptor.banDueToLicenseLimitation(this) }, "Banned %d")
            assertTrue(users().toList().none { it.banned })
            // With a limit of 2 and four users, two are banned. The guest is never among them, and
            // each ban carries the reason set by banDueToLicenseLimitation.
            banExtraUsers(::users, 2, { HubApplicationDescriptor.banDueToLicenseLimitation(this) }, "Banned %d")
            assertFalse(guest.banned)
            val banned = users().toList().filter { it.banned }
            assertEquals(2, banned.size)
            assertTrue(banned.all { it.banReason == "License is no longer available" })
        }
    }

    @Test
    fun `the service history has a row per version and licence change, and versions match on major and minor`() {
        transaction {
            XdService.new("svc-history", "History").apply {
                version = "1.0.1"
                releaseDate = DateTime(1000)
                license = XdLicenseSettings.new().apply { licenseName = "A" }
            }
        }
        fun service() = XdService.query(XdService::key eq "svc-history").first()
        (2..4).forEach { n -> transaction { service().apply { version = "1.0.$n"; releaseDate = DateTime(n * 1000L) } } }
        transaction { service().license!!.apply { licenseName = "B"; licenseKey = "key-b" } }
        transaction {
            // Rows are listed newest first, each as "version licenceName/licenceKey".
            val rows = ServiceHistorySnapshot.getHistory(service()).map { "${it.version} ${it.licenseName}/${it.licenseKey}" }
            // the licence change and the licence's creation each close one period and open the next
            assertEquals(listOf("1.0.4 B/key-b", "1.0.4 B/key-b", "1.0.4 A/null", "1.0.3 A/null", "1.0.2 A/null", "1.0.1 A/null",
                    "1.0.1 A/null", "1.0.1 null/null"), rows)
            // The expected dates are those of the earliest version listed with each licence: 1.0.1
            // (1000 ms) for A, and 1.0.4 (4000 ms) for B with key-b. Licence C never occurs, so
            // the result is null.
            assertEquals(DateTime(1000), service().getHistoricalReleaseDate("A", null))
            assertEquals(DateTime(4000), service().getHistoricalReleaseDate("B", "key-b"))
            assertNull(service().getHistoricalReleaseDate("C", null))
        }
        // Two versions match when their first two parts agree. "1.0.7" matches "1.0.1", while
        // "1.1" does not, and neither does "1", which has no minor part. A null version never
        // matches.
        assertTrue("1.0.7".matchesMinorVersion("1.0.1"))
        assertFalse("1.1".matchesMinorVersion("1.0.1"))
        assertFalse("1".matchesMinorVersion("1.0"))
        assertFalse(null.matchesMinorVersion("1.0"))
    }
}
