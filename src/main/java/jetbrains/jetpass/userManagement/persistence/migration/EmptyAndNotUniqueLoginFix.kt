/*
 * Repairs user logins in two passes. First, users with a null login get one derived from their
 * visible name. Then every user is read page by page, and logins are compared without regard to
 * letter case. Each later duplicate is renamed with a numeric suffix. A map and a counter, shared
 * across all pages, carry what earlier pages saw.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import mu.KLogging
import org.apache.commons.lang.StringUtils

class EmptyAndNotUniqueLoginFix : MigrationImpl() {
    companion object : KLogging()

    override fun apply() {
        XdBaseUser.query(XdBaseUser::login eq null as String?).apply {
            if (isNotEmpty) {
                logger.info { "Found ${size()} user(s) with empty logins" }
                doUnit("Fixed %d login(s)", { XdBaseUser.query(XdBaseUser::login eq null as String?) }) {
                    it.login = StringUtils.trimToNull(LoginUtils.fix(it.visibleName))
                }
            } else {
                logger.info { "No users with broken logins found" }
            }
        }
        logger.info { "Searching for not unique logins" }
        var notUniqueCounter = 0
        // lower-cased login -> number of duplicates seen so far
        val loginCounter = HashMap<String, Int>(XdBaseUser.all().size())
        RefactoringUtil.doUnit("%d user login(s) processed", { skip: Int, limit: Int ->
            val users = XdBaseUser.all().drop(skip).take(limit)
            var size = 0
            for (user in users) {
                // Lower-casing makes logins that differ only in case collide on the same map key.
                val login = user.login.toLowerCase()
                loginCounter[login].let { counter ->
                    if (counter != null) {
                        // The n-th repeat gets suffix number n: for "Bob", "bob", "BOB" the second
                        // is incremented with 1 and the third with 2. A suffix whose login another
                        // user holds, in any letter case, is skipped, and the new login is recorded.
                        var suffix = counter + 1
                        var newLogin = LoginUtils.increment(user.login, suffix)
                        // A candidate is rejected if this run has already recorded it, or if
                        // XdUser.isLoginUsed reports it for this user's uuid.
                        while (loginCounter.containsKey(newLogin.toLowerCase()) || XdUser.isLoginUsed(newLogin, user.uuid)) {
                            newLogin = LoginUtils.increment(user.login, ++suffix)
                        }
                        logger.warn { "Found not unique login: ${user.login} changed to: $newLogin" }
                        user.login = newLogin
                        // After "bob" becomes suffix 1, the map holds bob→1, so a later "BOB"
                        // starts at suffix 2.
                        loginCounter[login] = suffix
                        // The new login is recorded so that a later user who has it counts as a
                        // duplicate.
                        loginCounter[newLogin.toLowerCase()] = 0
                        notUniqueCounter++
                    } else {
                        loginCounter[login] = 0
                    }
                }
                size++
            }
            // The number of users handled in this batch is the lambda's result, which doUnit
            // receives.
            size
        })
        logger.info { "Found $notUniqueCounter not unique logins" }
    }
}
