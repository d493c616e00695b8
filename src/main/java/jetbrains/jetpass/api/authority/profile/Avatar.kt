/*
 * A user picture exposed as a URL that may be null.
 */
package jetbrains.jetpass.api.authority.profile

interface Avatar {
    fun getPictureUrl(): String?
}
