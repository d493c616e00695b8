/*
 * Persists a Widget entity via DNQ properties, storing list fields as single strings: application
 * names newline-joined, capabilities comma-joined, with top-level converters mapping both ways.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import java.io.InputStream

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredBlobProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

private val LINE_SEPARATOR_REGEX = "\r?\n".toRegex()

/**
 * Splits on LF or CRLF, trims each line and drops blanks; null gives an empty list, so " a\r\n\nb
 * " yields [a, b].
 */
internal fun String?.toApplicationNames(): List<String> {
    return this?.split(LINE_SEPARATOR_REGEX)
        ?.map(String::trim)
        ?.filter(String::isNotEmpty)
        ?: listOf()
}

/**
 * Newlines inside a name become spaces so each name stays one line: ["x\ny", "z"] stores "x y\nz".
 */
internal fun Iterable<String>.toApplicationName(): String {
    return this
        .map { it.replace(LINE_SEPARATOR_REGEX, " ") }
        .joinToString("\n")
}

class XdWidget(entity: Entity) : XdUUIDObject(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdWidget>("Widget") {
        fun new(): XdWidget = new { initUUID() }
    }

    var key by xdRequiredStringProp(true, trimmed = true)

    var version by xdRequiredStringProp(false, trimmed = true)

    var installedFromRepository by xdBooleanProp()

    var manifest by xdRequiredStringProp()

    var disabled by xdBooleanProp()

    var applicationName by xdStringProp(trimmed = true)

    var applicationNames: Iterable<String>
        get() = applicationName.toApplicationNames()
        set(value) {
            applicationName = value.toApplicationName()
        }

    var capability by xdStringProp(trimmed = true)

    /**
     * Parts are not trimmed; null gives an empty list, while an empty string gives [""].
     */
    var capabilities: Iterable<String>
        get() = capability?.split(",") ?: listOf()
        set(value) {
            capability = value.joinToString(",")
        }

    var archive: InputStream by xdRequiredBlobProp()
}
