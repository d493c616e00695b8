/*
 * Function reference reading an XdUser's password restore token; the result is null when no token
 * exists.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

val userPasswordRestoreToken: (XdUser) -> XdPasswordRestoreToken? = XdUser::passwordRestoreToken
