// Stand-in for the licence library's ApplicationDescriptor (jetbrains.ring.license.checker, not fetched):
// what the licence checker asks of the running application; the project implements it with Java-style getters.
package jetbrains.ring.license.checker

import jetbrains.ring.license.BuildStatus
import jetbrains.ring.license.Product

interface ApplicationDescriptor {
    fun getProduct(): Product?

    // Milliseconds since the epoch; Long.MAX_VALUE when unknown.
    fun getReleaseDate(): Long

    fun getMajorVersion(): Int

    fun getMinorVersion(): Int

    fun getBuildNumber(): Int

    fun getBuildStatus(): BuildStatus

    fun isHosted(): Boolean

    fun getUsersNumber(): Int

    fun getIssueNumber(): Long

    fun getProjectNumber(): Int

    fun getDiskUsage(): Int
}
