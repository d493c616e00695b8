package jetbrains.jetpass.core.lang

import java.lang.reflect.Method
import kotlin.reflect.KCallable

/**
 * The property name behind a member name: a leading "get" or "is" followed by an upper-case
 * letter is dropped and the rest decapitalized, so getName gives "name", isEnabled gives
 * "enabled", and xdProfile stays "xdProfile".
 */
private fun stripName(name: String): String {
    // The upper-case check keeps "issue" and "getaway" whole; "get" alone stays too, since the
    // name must be longer than the prefix.
    val prefix = listOf("get", "is").firstOrNull {
        name.length > it.length && name.startsWith(it) && name[it.length].isUpperCase()
    } ?: return name
    // Only the first character is lowered: getURL gives "uRL".
    return name.substring(prefix.length).replaceFirstChar { it.lowercaseChar() }
}

fun Method.getStrippedName(): String = stripName(name)

fun KCallable<*>.getStrippedName(): String = stripName(name)
