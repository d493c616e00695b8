/*
 * Exposes Project's getIcon, which GlobalProjectEventMapping pairs with GlobalProjectIconProperty.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Project

internal val GlobalProjectIconGetter = Project::getIcon
