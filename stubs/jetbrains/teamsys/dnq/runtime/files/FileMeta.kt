// Stand-in for the DNQ runtime file metadata: only the members this project calls.
package jetbrains.teamsys.dnq.runtime.files

open class FileMeta(val name: String)
