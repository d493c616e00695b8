/*
 * Holds the XdBaseUser login property reference as an internal top-level value.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

internal val UserLoginProperty = XdBaseUser::login
