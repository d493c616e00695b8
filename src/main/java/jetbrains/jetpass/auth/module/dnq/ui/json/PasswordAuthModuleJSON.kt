/*
 * Login page entry for a password module; it adds nothing to the inherited name.
 */
package jetbrains.jetpass.auth.module.dnq.ui.json

class PasswordAuthModuleJSON : AuthModuleJSON()
