/*
 * Checks the bean delegate. A property reads its bean from the global springContext on each
 * access, by the given name or else by its own property name. A nullable type turns a missing bean
 * or a missing context into null.
 */
package jetbrains.jetpass.spring

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.NoSuchBeanDefinitionException
import org.springframework.context.support.StaticApplicationContext
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class SpringUtilsTest {
    private val greeting by bean<String>()
    private val named by bean<String>("greeting")
    private val missing by bean<String>()
    private val optionalGreeting by bean<String?>("greeting")
    private val optionalMissing by bean<String?>()

    @AfterEach
    fun clearContext() {
        // Resets the shared context so that the no-context test finds none, whatever order the
        // tests run in.
        springContext = null
    }

    @Test
    fun `a bean is read by its given name or the property name, and a missing optional bean reads null`() {
        springContext = StaticApplicationContext().apply {
            beanFactory.registerSingleton("greeting", "hello")
            // A Spring context must be refreshed before it hands out beans.
            refresh()
        }
        assertEquals("hello", greeting)
        assertEquals("hello", named)
        assertEquals("hello", optionalGreeting)
        assertNull(optionalMissing)
        // No bean is named "missing", and the non-null type makes that an error.
        assertFailsWith<NoSuchBeanDefinitionException> { missing }
        assertEquals("hello", resolveBean(String::class.java, "greeting"))
    }

    @Test
    fun `without a context an optional bean reads null and a required one throws`() {
        assertNull(optionalGreeting)
        // With no context, a non-null read fails on the null context rather than on bean lookup.
        assertFailsWith<NullPointerException> { greeting }
    }
}
