/*
 * Configures text extraction that attributes each VCS user name's text to the user it belongs to.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

val vcsUserNameTextExtractor: LinkTextExtractorBuilder<XdVCSUserName, XdBaseUser>.() -> Unit = {
  sources = { xdUser: XdBaseUser -> XdVCSUserName.query(XdVCSUserName::user eq xdUser) }
  target = { it.user }
  prop(XdVCSUserName::name)
}
