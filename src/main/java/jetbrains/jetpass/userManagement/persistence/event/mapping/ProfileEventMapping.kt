/*
 * Configures the event descriptor for profiles: the user property is given a null getter, and the
 * stored locale is paired with the API locale getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile

object ProfileEventMapping : (TypeDescriptorBuilder<XdProfile, Profile>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdProfile, Profile>) {
        with(builder) {
            map(profileUser, null)
            map(profileLocale, profileLocaleGetter)
        }
    }
}
