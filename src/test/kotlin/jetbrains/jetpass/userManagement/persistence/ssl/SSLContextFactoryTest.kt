/*
 * Tests SSL persistence. XdKeyStore entities are built from base64 PKCS12 data and XdCertificate
 * entities from PEM text. XdTrustStore builds trust managers from the enabled certificates, and
 * the sslContextFactory bean caches SSLContext objects per key store. All key material is made
 * during the test by the JDK's keytool in a lazily created temp folder. `one` and `pem` are lazy,
 * and reading `pem` forces `one` first, so the store file exists before its certificate is
 * exported.
 */
package jetbrains.jetpass.userManagement.persistence.ssl

import java.io.File
import java.nio.file.Files
import java.security.cert.CertificateException
import java.util.Base64
import javax.net.ssl.X509TrustManager

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.jetpass.ModuleTest
import jetbrains.jetpass.pojo.api.ssl.KeyStoreDataImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdTrustStore

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SSLContextFactoryTest : ModuleTest() {
    private val folder by lazy { Files.createTempDirectory("keys").toFile() }

    /**
     * Runs the keytool of the running JVM with stderr merged into stdout, so a nonzero exit fails
     * with keytool's own output as the message.
     */
    private fun keytool(vararg args: String): String {
        val process = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/keytool").path) + args)
                .redirectErrorStream(true).start()
        val out = String(process.inputStream.readBytes())
        assertEquals(0, process.waitFor(), out)
        return out
    }

    /** A PKCS12 store (password "secret") holding a key entry for each alias, as base64. */
    private fun store(name: String, vararg aliases: String): String {
        // Every alias adds a key pair to the same file, so store("two", "a", "b") yields one store
        // with two keys.
        val file = File(folder, "$name.p12")
        aliases.forEach {
            keytool("-genkeypair", "-alias", it, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=$it", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "secret", "-keypass", "secret")
        }
        return Base64.getEncoder().encodeToString(file.readBytes())
    }

    private val one by lazy { store("one", "one") }
    /**
     * -rfc exports the certificate as PEM text, with "-----" header and footer lines around the
     * base64 body.
     */
    private val pem by lazy { one; keytool("-exportcert", "-rfc", "-alias", "one", "-keystore", File(folder, "one.p12").path, "-storepass", "secret") }

    @Test
    fun `a key store is kept as PKCS12 under its own password, with exactly one key, and cannot go while in use`() {
        // Two invalid inputs for later: a store with two keys, and a store holding only a trusted
        // certificate and no private key.
        val two = store("two", "a", "b")
        val certOnly = File(folder, "cert.p12")
        File(folder, "one.pem").writeText(pem)
        keytool("-importcert", "-noprompt", "-alias", "c", "-file", File(folder, "one.pem").path,
                "-storetype", "PKCS12", "-keystore", certOnly.path, "-storepass", "secret")
        transaction {
            val keyStore = XdKeyStore.new("ks", KeyStoreDataImpl(one, "secret"))
            // The stored password differs from the plain one given.
            assertNotEquals("secret", keyStore.password)
            // One key entry gives one certificate, described by subject and by algorithm with key
            // size.
            assertEquals(listOf("CN=one" to "RSA(2048)"), keyStore.getCertificates().map { it.issuedTo to it.algorithm })
            assertTrue(keyStore.loadKeyManagers().isNotEmpty())
            // Data from read() is accepted again by a new key store.
            assertEquals(listOf("CN=one"), XdKeyStore.new("copy", keyStore.read()).getCertificates().map { it.issuedTo })
            val longSerial = Base64.getEncoder().encodeToString(javaClass.getResourceAsStream("long-serial.p12")!!.readBytes())
            // 21 hex digits is more than 64 bits, so the serial must come through whole rather
            // than as a long.
            assertEquals(listOf("1234567890abcdef12345"), XdKeyStore.new("long", KeyStoreDataImpl(longSerial, "secret")).getCertificates().map { it.serialNumber })
        }
        // Each bad input must fail with a message naming its fault: two keys, no key at all, or
        // data that is not a store.
        mapOf("multiple" to two, "Keys are not found" to Base64.getEncoder().encodeToString(certOnly.readBytes()),
                "Failed to load store data" to "AAAA").forEach { (message, data) ->
            val e = assertFailsWith<RuntimeException> { transaction { XdKeyStore.new("bad", KeyStoreDataImpl(data, "secret")) } }
            assertTrue(e.message!!.contains(message), e.message)
        }
        // Once the SMTP settings point at "ks", deleting it must fail constraint validation with a
        // message naming the user of the store.
        transaction { XdSMTPSettings.instance.key = XdKeyStore.query(XdKeyStore::name eq "ks").first() }
        val e = assertFailsWith<ConstraintsValidationException> { transaction { XdKeyStore.query(XdKeyStore::name eq "ks").first().delete() } }
        assertTrue(e.message!!.contains("Cannot remove SSL key store \"ks\" because it is used by SMTP settings"), e.message)
    }

    @Test
    fun `enabled certificates are trusted beside the JVM store, and a bad certificate is refused`() {
        val chain = transaction {
            // PEM with header lines is accepted and parsed into an X.509 certificate.
            val certificate = XdCertificate.new().apply { name = "mine"; setCertificateData(pem) }
            assertEquals("CN=one", certificate.javaCertificate.subjectX500Principal.name)
            XdCertificate.new().apply {
                name = "bare"
                // The bare base64 body without the "-----" lines is accepted too; it is disabled
                // so it takes no part in trust.
                setCertificateData(pem.lines().filter { !it.startsWith("-") }.joinToString(""))
                disabled = true
            }
            // Data that does not parse as a certificate is refused with a user constraint error.
            assertFailsWith<UserConstraintValidationException> { certificate.setCertificateData("bm90IGEgY2VydA==") }
            arrayOf(certificate.javaCertificate)
        }
        // With an enabled certificate there is exactly one X509TrustManager, a
        // CompositeTrustManager, and it accepts the self-signed chain.
        val trusted = XdTrustStore.loadTrustManagers().filterIsInstance<X509TrustManager>().single()
        assertTrue(trusted is CompositeTrustManager)
        trusted.checkServerTrusted(chain, "RSA")

        // With every certificate disabled, only the JVM's own manager remains, and it rejects the
        // same self-signed chain.
        transaction { XdCertificate.all().toList().forEach { it.disabled = true } }
        val default = XdTrustStore.loadTrustManagers().filterIsInstance<X509TrustManager>().single()
        assertTrue(default !is CompositeTrustManager)
        assertFailsWith<CertificateException> { default.checkServerTrusted(chain, "RSA") }
    }

    @Test
    fun `SSL contexts are cached per key store until a key store or an enabled certificate changes`() {
        // Uses the bean itself, since the cache lives in that instance.
        val factory = application.context.getBean("sslContextFactory") as SSLContextFactory
        val keyStore = transaction { XdKeyStore.new("ctx", KeyStoreDataImpl(one, "secret")) }
        // null asks for a context without client keys; a second call returns the same cached
        // instance.
        val plain = factory.getSSLContext(null)
        // Runs in a transaction because the key store entity is read.
        val withKey = transaction { factory.getSSLContext(keyStore) }
        assertEquals("TLS", plain.protocol)
        assertSame(plain, factory.getSSLContext(null))
        assertNotSame(plain, withKey)

        // Rewriting a key store, even with unchanged data, drops only that store's context; the
        // keyless one stays cached.
        transaction { keyStore.write(KeyStoreDataImpl(one, "secret")) }
        assertSame(plain, factory.getSSLContext(null))
        val rewritten = transaction { factory.getSSLContext(keyStore) }
        assertNotSame(withKey, rewritten)

        // A disabled certificate leaves the cache alone, while an enabled one replaces both the
        // keyless context and the key store's context.
        transaction { XdCertificate.new().apply { name = "off"; setCertificateData(pem); disabled = true } }
        assertSame(plain, factory.getSSLContext(null))
        transaction { XdCertificate.new().apply { name = "on"; setCertificateData(pem) } }
        assertNotSame(plain, factory.getSSLContext(null))
        assertNotSame(rewritten, transaction { factory.getSSLContext(keyStore) })
    }
}
