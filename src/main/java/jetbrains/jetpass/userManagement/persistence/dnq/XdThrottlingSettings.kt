/*
 * Holds the single login-throttling settings entity, keeping trusted keys as one comma-separated,
 * sorted, deduplicated string.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp

class XdThrottlingSettings(entity: Entity) : XdSettings(entity, TYPE) {

    companion object : XdSingletonSettingsEntityType<XdThrottlingSettings>("LoginThrottlingSettings") {
        override val TYPE: String = "throttling"
        const val KEYS_SEPARATOR: String = ","
    }

    var enabled by xdBooleanProp()

    var whiteList: String? by xdBlobStringProp()

    var addressThrottlingEnabled by xdBooleanProp()

    var addressWhiteList: String? by xdBlobStringProp()

    /**
     * A null list gives an empty set, and blank entries such as those from ",," are dropped.
     */
    fun getTrustedKeys(): Iterable<String> = (whiteList ?: "").split(KEYS_SEPARATOR).filter { it.isNotBlank() }.toSortedSet()

    fun trust(key: String) {
        val trimmedKey = key.trim()
        require(trimmedKey.isNotEmpty()) { "Username can't be blank" }
        // For example, whiteList "b,a" plus " c " becomes "a,b,c". Adding a key that is already
        // present leaves the list unchanged.
        whiteList = (getTrustedKeys() + trimmedKey).toSortedSet().joinToString(KEYS_SEPARATOR)
    }

    /**
     * The address throttling fields are not touched here.
     */
    override fun reset() {
        enabled = false
        whiteList = null
    }
}
