/*
 * Counts non-banned users and passes each count to a UserCountStore, first through init after
 * construction and then through update on every updateUserCount call, which the flush listener
 * makes.
 */
package jetbrains.jetpass.userManagement.usage

import javax.annotation.PostConstruct
import javax.inject.Named

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size

import org.springframework.context.annotation.Scope

@Named("userCountUpdater")
@Scope("local")
open class UserCountUpdater {
    private val store = UserCountStore()

    fun getMaxUserCountToday(): Int = store.maxUserCountToday

    @PostConstruct
    fun init() {
        store.init(countUsers())
    }

    fun updateUserCount() {
        store.update(countUsers())
    }

    // Counts users that are not banned
    fun countUsers(): Int {
        // The query runs inside legacyTransactional in both callers, init and the flush-driven
        // update.
        return legacyTransactional(true) {
            XdBaseUser.query(XdBaseUser::banned ne true).size()
        }
    }
}
