/*
 * Keeps one email cluster per map under the key "Email" and compares its keys trimmed and
 * lowercased.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

class EmailUserCluster : UserDuplicateCluster() {

    companion object {
        var ID = "Email"

        fun getLazy(clusters: MutableMap<String, UserDuplicateCluster>) =
            clusters.getOrPut(ID) { EmailUserCluster() }
    }

    override fun normalize(key: String) = key.trim().toLowerCase()
}
