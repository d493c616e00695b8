package jetbrains.jetpass

import java.nio.file.Files

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.JetPassApplication

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

/**
 * The module started by its own start on a new data folder, shared by the tests of a class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ModuleTest {
    lateinit var application: JetPassApplication

    @BeforeAll
    fun startModule() {
        application = JetPassApplication(Files.createTempDirectory("jetpass").toFile()).start()
    }

    @AfterAll
    fun stopModule() {
        application.stop()
        // The folder is removed only after stop, so the stopped application no longer writes into
        // it.
        application.dataDirectory.deleteRecursively()
    }

    /**
     * This gives tests the same transaction wrapper the application uses.
     */
    fun <T> transaction(block: (TransientStoreSession) -> T): T = legacyTransactional(block = block)
}
