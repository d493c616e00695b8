package jetbrains.jetpass.service.api

import java.io.File

import jetbrains.jetpass.spring.springContext

import mu.KLogging

import org.springframework.context.annotation.AnnotationConfigApplicationContext

import webr.framework.controller.WebLocalScope
import webr.framework.url.HostToBaseUrlConfiguration

/**
 * The module as one running whole on a data folder: start() brings it up, stop() shuts it down.
 */
open class JetPassApplication(val dataDirectory: File,
                              override val auth: JetPassMainApp.Auth = JetPassMainApp.Auth()) : JetPassMainApp {
    companion object : KLogging()

    lateinit var context: AnnotationConfigApplicationContext
        private set

    override val confDirectoryPath: String
        get() = File(dataDirectory, "conf").path

    override fun isHostedInstance() = false

    override fun initConnectedServices() = installRootServiceDefaults(auth.ultimateRoleKey)

    fun start(): JetPassApplication {
        logger.info { "Starting on ${dataDirectory.absolutePath}" }
        dataDirectory.mkdirs()
        context = AnnotationConfigApplicationContext().apply {
            beanFactory.registerScope("local", WebLocalScope)
            beanFactory.registerSingleton("jetPass", this@JetPassApplication)
            beanFactory.registerSingleton("hostToBaseUrlConfiguration", HostToBaseUrlConfiguration())
            scan("jetbrains.jetpass")
            refresh()
        }
        springContext = context
        context.getBean("userJobProcessor")
        logger.info { "Started" }
        return this
    }

    fun stop() {
        logger.info { "Stopping" }
        WebLocalScope.getContainer().destroy()
        context.close()
        springContext = null
        logger.info { "Stopped" }
    }
}

/**
 * Starts the module on the data folder given as the first argument (default "data") and runs until
 * stopped by SIGTERM or Ctrl-C.
 */
fun main(args: Array<String>) {
    val application = JetPassApplication(File(args.firstOrNull() ?: "data")).start()
    Runtime.getRuntime().addShutdownHook(Thread { application.stop() })
    Thread.currentThread().join()
}
