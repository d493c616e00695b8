/*
 * A contact carrying a Jabber address, which may be null.
 */
package jetbrains.jetpass.api.authority.profile

interface JabberContact : Contact {
    fun getJabber(): String?
}
