/*
 * Groups users by a normalized key. A key seen for only one user stays in the private single map.
 * When a second, different user arrives with the same key, the key moves to duplicateCandidates,
 * holding both entries. Further hits for a user already listed under that key are chained onto
 * that user's entry instead of being added again. Subclasses can override normalize so that more
 * keys match.
 */
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

open class UserDuplicateCluster {
    private val key2single = HashMap<String, Entry>()
    val duplicateCandidates = HashMap<String, MutableList<Entry>>()

    fun addValue(key: String, user: XdUser) {
        val normalizedKey = normalize(key)
        val entry = Entry(user)
        val duplicateCandidate = duplicateCandidates[normalizedKey]
        if (duplicateCandidate != null) {
            var merged = false
            for (item in duplicateCandidate) {
                if (item.user == entry.user) {
                    item.append(entry)
                    merged = true
                    break
                }
            }
            if (!merged) {
                duplicateCandidate.add(entry)
            }
        } else {
            val existEntry = key2single[normalizedKey]
            if (existEntry == null) {
                key2single[normalizedKey] = entry
            } else if (existEntry.user == entry.user) {
                existEntry.append(entry)
            } else {
                // Removing the key here keeps each normalized key in at most one of the two maps,
                // which the branch above relies on.
                key2single.remove(normalizedKey)
                duplicateCandidates[normalizedKey] = mutableListOf(existEntry, entry)
            }
        }
    }

    protected open fun normalize(key: String) = key

    class Entry(val user: XdUser) {
        var sameEntry: Entry? = null
            private set

        // Attaches to the end of the chain of entries of the same user
        fun append(sameEntry: Entry) {
            generateSequence(this) { it.sameEntry }.last().sameEntry = sameEntry
        }
    }
}
