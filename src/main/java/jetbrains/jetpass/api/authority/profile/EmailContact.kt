/*
 * A contact carrying an email address, which may be null.
 */
package jetbrains.jetpass.api.authority.profile

interface EmailContact : Contact {
    val email: String?
}
