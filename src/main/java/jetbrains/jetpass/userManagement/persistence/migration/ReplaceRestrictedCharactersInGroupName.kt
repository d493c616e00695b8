/*
 * Rewrites group names containing <, > or /, mapping each by position to (, ) or |; for example
 * a<b/c becomes a(b|c.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlinx.dnq.query.asSequence
import org.apache.commons.lang.StringUtils

/**
 * Group names must not contain the characters "<>/".
 * This migration replaces them with "()|".
 */
class ReplaceRestrictedCharactersInGroupName : MigrationImpl() {

    override fun apply() {
        // Matches are collected into a list first, so renaming starts only after the query has
        // been fully read.
        val badlyNamedGroups = XdBaseUserGroup.all()
                .asSequence()
                .filter { StringUtils.containsAny(it.name, "<>/") }
                .toList()
        badlyNamedGroups.forEach { group ->
            group.name = StringUtils.replaceChars(group.name, "<>/", "()|")
        }
    }

}
