/*
 * Declares that a user's text comes from its login and visible name.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

val userTextExtractor: SelfTextExtractorBuilder<XdBaseUser>.() -> Unit = {
  prop(XdBaseUser::login)
  prop(XdBaseUser::visibleName)
}
