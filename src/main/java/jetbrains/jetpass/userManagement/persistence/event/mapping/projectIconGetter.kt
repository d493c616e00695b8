/*
 * Lambda returning an API project's icon; its declared parameter type lets the compiler infer the
 * lambda's type.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Project

val projectIconGetter = { project: Project -> project.getIcon() }
