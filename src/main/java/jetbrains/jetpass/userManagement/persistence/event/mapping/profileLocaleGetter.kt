/*
 * Unbound API profile locale getter, the counterpart of profileLocale.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.Profile

val profileLocaleGetter = Profile::getLocale
