/*
 * Exposes Project's getCreationTime, which GlobalProjectEventMapping pairs with
 * GlobalProjectCreatedProperty.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.security.Project

internal val GlobalProjectCreationTimeGetter = Project::getCreationTime
