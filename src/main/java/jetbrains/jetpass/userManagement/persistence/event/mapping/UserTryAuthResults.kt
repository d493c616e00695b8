/*
 * Function reference reading an XdUser's tryAuthResults, typed as a nullable XdAuthResults value.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthResults

val userTryAuthResults: (XdUser) -> XdAuthResults? = XdUser::tryAuthResults
