/*
 * Gives Kotlin code access to beans in the Spring context held in springContext, either through
 * property delegates that look the bean up on every read of the property or through a direct
 * lookup. The bean delegates take the bean name from the given name or else from the property
 * name, beansOfType returns every bean of a class, and resolveBean derives the name from the
 * class. springContext must be set before any non-optional delegate is read or resolveBean is
 * called, because those paths dereference it with !!. withCurrentScope carries the current local
 * bean container into an action that runs later.
 */
package jetbrains.jetpass.spring

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import org.springframework.context.ApplicationContext

import webr.framework.controller.WebLocalScope

/**
 * Shared by every lookup in this file; while it is null, non-optional lookups, beansOfType and
 * resolveBean throw NullPointerException.
 */
var springContext: ApplicationContext? = null

// A bean is treated as optional when the requested type is nullable
inline fun <reified T> bean(name: String? = null) = bean<T>(name, null is T)

/**
 * The lookup runs again on each property read, so a bean registered after the delegate was created
 * is still found.
 */
fun <T> bean(name: String?, optional: Boolean): ReadOnlyProperty<Any?, T> {
    return object : ReadOnlyProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            val beanName = name ?: property.name
            @Suppress("UNCHECKED_CAST")
            return if (!optional) {
                // A missing bean is not checked here, so Spring's getBean throws
                // NoSuchBeanDefinitionException.
                springContext!!.getBean(beanName) as T
            } else if (springContext?.containsBean(beanName) == true) {
                springContext!!.getBean(beanName) as T
            } else {
                // Reached when the context is null or has no such bean; the unchecked cast lets
                // null through for a nullable T.
                null as T
            }
        }
    }
}

private inline fun <reified T: Any> beansOfType(includeNonSingletons: Boolean = true, allowEagerInit: Boolean = true): ReadOnlyProperty<Any?, Iterable<T>> = beansOfType(T::class.java, includeNonSingletons, allowEagerInit)

fun <T: Any> beansOfType(type: Class<T>, includeNonSingletons: Boolean, allowEagerInit: Boolean): ReadOnlyProperty<Any?, Iterable<T>> {
    return object : ReadOnlyProperty<Any?, Iterable<T>> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): Iterable<T> {
            // Only the beans are returned; the name-to-bean map's keys are dropped.
            return springContext!!.getBeansOfType(type, includeNonSingletons, allowEagerInit).values
        }
    }
}

private inline fun <reified T: Any> resolveBean(name: String? = null) = resolveBean(T::class.java, name)

fun <T: Any> resolveBean(clazz: Class<T>, name: String? = null): T {
    // Example: resolveBean(UserService::class.java) looks up "userService", since only the first
    // character is lowercased.
    val beanName = name ?: clazz.simpleName.decapitalize()
    @Suppress("UNCHECKED_CAST")
    return springContext!!.getBean(beanName) as T
}

/** The same functions, for the callers that name them as SpringUtils.bean() and SpringUtils.resolveBean(). */
object SpringUtils {
    inline fun <reified T> bean(name: String? = null) = bean<T>(name, null is T)

    fun <T> bean(name: String?, optional: Boolean) = jetbrains.jetpass.spring.bean<T>(name, optional)

    fun <T: Any> resolveBean(clazz: Class<T>, name: String? = null) = jetbrains.jetpass.spring.resolveBean(clazz, name)
}

/**
 * The container is captured when the wrapper is built, not when it runs; the lambda installs it,
 * runs action, and removes it even if action throws.
 */
fun <R> withCurrentScope(action: () -> R): () -> R {
    val container = WebLocalScope.getContainer()
    return {
        WebLocalScope.setLocalBeanContainer(container)
        try {
            action()
        } finally {
            WebLocalScope.removeLocalBeanContainer()
        }
    }
}
