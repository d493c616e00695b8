/*
 * Event mapping for VCS user names that registers only the persistent user property, with null in
 * place of an API getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.VCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName

val vcsUserNameEventMapping: TypeDescriptorBuilder<XdVCSUserName, out VCSUserName>.() -> Unit = {
    map(XdVCSUserName::user, null)
}
