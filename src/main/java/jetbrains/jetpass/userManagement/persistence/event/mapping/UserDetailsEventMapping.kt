/*
 * Reusable event mapping for user details, delegating entirely to mapUserDetails; the out
 * projections admit any XdBaseUserDetails subtype builder.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails

val userDetailsEventMapping: TypeDescriptorBuilder<out XdBaseUserDetails, out UserDetails>.() -> Unit = {
    mapUserDetails()
}
