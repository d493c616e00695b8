/*
 * Stores refresh tokens, each tied to one user, one client service and a non-empty set of scope
 * services. emit reuses the token matching the user, client and scope convolution, or creates one
 * with a random token string. It then flushes the session so beforeFlush checks the scope before
 * the string is returned. getAccessToken finds a token by its string, and access hands the token
 * and the current time to a shared access-log saver.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.core.lang.getStrippedName
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.accessLog.RefreshTokenAccessSaveAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import org.apache.commons.lang.RandomStringUtils
import org.joda.time.DateTime

import java.security.SecureRandom
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver

/**
 * Obtained through the SpringUtils.bean delegate rather than passed in, so access needs a Spring
 * context to be present.
 */
private val accessLogSaver : AccessLogSaver by SpringUtils.bean()

class XdRefreshToken(entity: Entity) : XdEntity(entity) {

    var token by xdRequiredStringProp(unique = true)
    // Deleting the user deletes its tokens; deleting a token only clears this link.
    var user by xdLink1(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
    var client by xdLink1(XdService, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
    // Deleting a scoped service only unlinks it, which can leave the scope empty; beforeFlush then
    // deletes the token.
    val scope by xdLink0_N(XdService, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
    var creationTime by xdRequiredDateTimeProp()
    var lastAccessTime by xdDateTimeProp()

    /**
     * Convolution of the scope, lets a token be looked up by (user, client, scope) with a single query.
     */
    var scopeConvolution by xdStringProp()

    /**
     * Verifies that provided refreshToken has the same (or less) value of scope
     */
    fun matches(given: Iterable<XdService>): Boolean =
        if (given.none()) true
        else if (given.count() > scope.size()) false
        else run {
            // Returns from matches itself. For scope {A,B} and given {A,C}, the count check passes
            // (2 is not above 2), but C is missing, so the result is false.
            given.forEach { if (!scope.contains(it)) return false }
            true
        }

    fun access() {
        accessLogSaver.saveAccess(RefreshTokenAccessSaveAction(this, DateTime.now()))
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // The isRemoved check stops a token that is already deleted from being deleted again.
        if (scope.isEmpty && !isRemoved) {
            if (isNew) {
                throw EmptyFieldException(RefreshToken::class.java.simpleName, RefreshToken::getScope.getStrippedName())
            } else {
                // if all scope removed -> remove this refresh token
                delete()
            }
        }
    }

    companion object : XdNaturalEntityType<XdRefreshToken>("RefreshToken", SpringStoreContainer) {
        fun emit(user: XdBaseUser, client: XdService, scope: Iterable<XdService>): String {
            if (user !is XdUser) throw IllegalArgumentException("Unable to create refresh token for BaseUser")

            // Used as part of the lookup key, so the same user, client and scope convolution reuse
            // one token.
            val scopeConvolution = scope.asSequence().getConvolution()
            val refreshToken = XdRefreshToken.findOrNew(
                XdRefreshToken.query(
                    (XdRefreshToken::user eq user)
                        .and(XdRefreshToken::client eq client)
                        .and(XdRefreshToken::scopeConvolution eq scopeConvolution)
                )
            ) {
                this.user = user
                this.client = client
                this.scopeConvolution = scopeConvolution
                // Gives 30 alphanumeric characters from SecureRandom followed by the current
                // millisecond count, for example 13 more digits. The result must be unique across
                // all tokens.
                this.token = RandomStringUtils.random(30, 0, 0, true, true, null, SecureRandom()) + System.currentTimeMillis()
                this.creationTime = DateTime.now()
                this.scope.addAll(scope)
            }
            // Flushing here runs beforeFlush, so a new token with an empty scope throws
            // EmptyFieldException before any string is returned.
            DnqUtils.getCurrentTransientSession().flush()
            return refreshToken.token
        }

        fun getAccessToken(token: String): XdRefreshToken? =
            XdRefreshToken.query(XdRefreshToken::token eq token).firstOrNull()
    }
}
