// Stand-in for the web framework's "local" bean scope: a bean container bound to the current thread,
// falling back to the application's own container. Only what this project calls, plus the Spring Scope.
package webr.framework.controller

import org.springframework.beans.factory.ObjectFactory
import org.springframework.beans.factory.config.Scope

object WebLocalScope : Scope {
    class BeanContainer {
        internal val beans = LinkedHashMap<String, Any>()
        internal val destructionCallbacks = LinkedHashMap<String, Runnable>()

        /** Runs the destruction callbacks of its beans, the last created first, and forgets them. */
        @Synchronized
        fun destroy() {
            destructionCallbacks.values.reversed().forEach { it.run() }
            destructionCallbacks.clear()
            beans.clear()
        }
    }

    private val applicationContainer = BeanContainer()
    private val local = ThreadLocal<BeanContainer>()

    fun getContainer(): BeanContainer = local.get() ?: applicationContainer

    fun setLocalBeanContainer(container: BeanContainer) = local.set(container)

    fun removeLocalBeanContainer() = local.remove()

    override fun get(name: String, objectFactory: ObjectFactory<*>): Any {
        val container = getContainer()
        synchronized(container) {
            return container.beans[name] ?: objectFactory.getObject().also { container.beans[name] = it }
        }
    }

    override fun remove(name: String): Any? {
        val container = getContainer()
        synchronized(container) {
            container.destructionCallbacks.remove(name)
            return container.beans.remove(name)
        }
    }

    override fun registerDestructionCallback(name: String, callback: Runnable) {
        val container = getContainer()
        synchronized(container) {
            container.destructionCallbacks[name] = callback
        }
    }

    override fun resolveContextualObject(key: String): Any? = null

    override fun getConversationId(): String? = null
}
