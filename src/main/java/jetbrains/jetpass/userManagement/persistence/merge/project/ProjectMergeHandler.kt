package jetbrains.jetpass.userManagement.persistence.merge.project

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

/**
 * Each implementation moves one kind of data from removed onto staying.
 */
interface ProjectMergeHandler {
    /**
     * The source comes first and the target second; swapping them moves the data the other way.
     */
    fun merge(removed: XdProject, staying: XdProject)
}
