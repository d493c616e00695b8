/*
 * Holds a user's email address as an email contact, or null.
 */
package jetbrains.jetpass.pojo.api.authority.profile

import jetbrains.jetpass.api.authority.profile.EmailContact

data class EmailContactImpl(override val email: String?) : EmailContact
