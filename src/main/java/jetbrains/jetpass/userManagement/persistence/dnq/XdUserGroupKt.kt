@file:JvmName("XdUserGroupKt")

package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.userManagement.persistence.merge.group.GroupMergeHandlers

/**
 * Handlers that move data from a merged group onto its successor.
 */
internal val groupMergeHandlers: GroupMergeHandlers by injected()
