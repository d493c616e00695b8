/*
 * Holds a reference to XdRole's name property as a shared internal value.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

internal val roleName = XdRole::name
