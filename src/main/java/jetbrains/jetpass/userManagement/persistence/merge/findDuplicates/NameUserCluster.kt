/*
 * A duplicate cluster for names whose keys ignore case and punctuation. getLazy makes sure one
 * instance is shared per clusters map.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

class NameUserCluster : UserDuplicateCluster() {

    // Keeps only letters and digits, lowercased
    override fun normalize(key: String): String {
        val sb = StringBuilder(key.length)
        // For example, "John.Smith 2" becomes "johnsmith2", so names that differ only in case,
        // spaces or punctuation fall together.
        key.asSequence().filter(Char::isLetterOrDigit).map(Char::toLowerCase).forEach { sb.append(it) }
        return sb.toString()
    }

    companion object {
        var ID = "Name"

        fun getLazy(clusters: MutableMap<String, UserDuplicateCluster>): UserDuplicateCluster {
            // getOrPut makes the cluster on the first call, and later calls return the same entry.
            return clusters.getOrPut(ID, { NameUserCluster() })
        }
    }
}
