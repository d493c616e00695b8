/*
 * Brings the module up on one data folder and shuts it down again. start() creates the folder,
 * registers the entity classes and opens a persistent store under "store", wrapped in a transient
 * store. It hands these stores, the license cache and other singletons to a Spring context, then
 * scans and refreshes that context. It then attaches the events multiplexer and the history
 * listener, applies all migrations and creates a set of named beans. stop() tears down the local
 * scope, the context, the global springContext reference and finally the store; it reads context,
 * so it needs start() to have run first.
 */
package jetbrains.jetpass.service.api

import java.io.File

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.backup.Backupable
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.jetpass.dnq.HubEventsMultiplexer
import jetbrains.jetpass.spring.springContext
import jetbrains.jetpass.userManagement.persistence.UntrustedRedirectURIManager
import jetbrains.jetpass.userManagement.persistence.event.EventTypeDescriptorManager
import jetbrains.jetpass.userManagement.persistence.event.HistoryListener
import jetbrains.jetpass.userManagement.persistence.initXodusMetaData
import jetbrains.jetpass.userManagement.persistence.license.HubApplicationDescriptor
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.jetpass.userManagement.persistence.migration.MigrationContainer
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import kotlinx.dnq.XdModel

import mu.KLogging

import org.springframework.context.annotation.AnnotationConfigApplicationContext

import webr.framework.controller.WebLocalScope
import webr.framework.url.HostToBaseUrlConfiguration

/**
 * The module as one running whole on a data folder: start() brings it up, stop() shuts it down.
 */
open class JetPassApplication(val dataDirectory: File,
                              override val auth: JetPassMainApp.Auth = JetPassMainApp.Auth()) : JetPassMainApp {
    /**
     * start() writes VERSION into the license descriptor as applicationVersion.
     */
    companion object : KLogging() {
        const val VERSION = "1.0"
    }

    lateinit var context: AnnotationConfigApplicationContext
        private set

    /**
     * The conf folder inside the data folder; only the path is built here, and the folder is not
     * created.
     */
    override val confDirectoryPath: String
        get() = File(dataDirectory, "conf").path

    override fun isHostedInstance() = false

    /**
     * Uses the ultimate role key from auth, which defaults to "system-admin"; the installed
     * defaults are written in the current transaction.
     */
    override fun initConnectedServices() = installRootServiceDefaults(auth.ultimateRoleKey)

    fun start(): JetPassApplication {
        logger.info { "Starting on ${dataDirectory.absolutePath}" }
        dataDirectory.mkdirs()
        // The entity classes are known before the context builds the event mappings from them
        XdModel.scanPackages("jetbrains.jetpass.userManagement.persistence")
        val persistentEntityStore = PersistentEntityStoreImpl(File(dataDirectory, "store"))
        val transientEntityStore = TransientEntityStoreImpl(persistentEntityStore)
        val licenseCache = HubLicenseCache(HubApplicationDescriptor().also {
            it.applicationVersion = VERSION
            it.jetPass = this
        })
        // Singletons registered before scan and refresh can be injected into the scanned
        // components that refresh creates; the "local" scope must exist before any bean that uses
        // it is built.
        context = AnnotationConfigApplicationContext().apply {
            beanFactory.registerScope("local", WebLocalScope)
            beanFactory.registerSingleton("jetPass", this@JetPassApplication)
            beanFactory.registerSingleton("hostToBaseUrlConfiguration", HostToBaseUrlConfiguration())
            beanFactory.registerSingleton("persistentEntityStore", persistentEntityStore)
            beanFactory.registerSingleton("transientEntityStore", transientEntityStore)
            beanFactory.registerSingleton("licenseCache", licenseCache)
            beanFactory.registerSingleton("untrustedRedirectURIManager", UntrustedRedirectURIManager())
            beanFactory.registerSingleton("externalBackupables", listOf<Backupable>())
            scan("jetbrains.jetpass")
            refresh()
        }
        springContext = context
        // The multiplexer is a scanned bean and exists only after refresh, so its proxy and the
        // store's link to it are set up here, not with the other singletons.
        val eventsMultiplexer = context.getBean(HubEventsMultiplexer::class.java)
        context.beanFactory.registerSingleton("eventsMultiplexerProxy", EventsMultiplexerProxy(eventsMultiplexer))
        transientEntityStore.setEventsMultiplexer(eventsMultiplexer)
        initXodusMetaData()
        transientEntityStore.addListener(HistoryListener(context.getBean(EventTypeDescriptorManager::class.java)))
        // Fetching these beans by name makes sure they are created before start() returns.
        context.getBean("userJobProcessor")
        context.getBean("textProcessor")
        (context.getBean("jetPassMigrationContainer") as MigrationContainer).applyAll()
        listOf("accessLogSaver", "userCountUpdater", "serviceLicenseConstraints", "sslContextFactory").forEach { context.getBean(it) }
        logger.info { "Started" }
        return this
    }

    fun stop() {
        logger.info { "Stopping" }
        // Fetched before close, since a closed Spring context no longer serves beans.
        val transientEntityStore = context.getBean("transientEntityStore") as TransientEntityStoreImpl
        WebLocalScope.getContainer().destroy()
        context.close()
        springContext = null
        // Closing it closes the persistent store, which writes its data to the data folder
        transientEntityStore.close()
        logger.info { "Stopped" }
    }
}

/**
 * Starts the module on the data folder given as the first argument (default "data") and runs until
 * stopped by SIGTERM or Ctrl-C.
 */
fun main(args: Array<String>) {
    // The first argument, if given, names the data folder; otherwise "data", relative to the
    // working directory.
    val application = JetPassApplication(File(args.firstOrNull() ?: "data")).start()
    Runtime.getRuntime().addShutdownHook(Thread { application.stop() })
    // A thread that joins itself never returns, so the main thread waits until the JVM exits and
    // the hook stops the application.
    Thread.currentThread().join()
}
