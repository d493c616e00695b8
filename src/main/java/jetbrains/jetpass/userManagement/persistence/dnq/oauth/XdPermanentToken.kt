package jetbrains.jetpass.userManagement.persistence.dnq.oauth

import jetbrains.exodus.core.crypto.MessageDigestUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.core.lang.getStrippedName
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.accessLog.AccessLogSaver
import jetbrains.jetpass.userManagement.accessLog.PermanentTokenAccessSaveAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredStringProp

import org.apache.commons.lang.RandomStringUtils
import org.joda.time.DateTime

import java.security.SecureRandom

private val accessLogSaver : AccessLogSaver by SpringUtils.bean()

class XdPermanentToken(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var username by xdRequiredStringProp()
    var secretHash : String by xdRequiredStringProp(unique = true)

    var creationTime by xdRequiredDateTimeProp()
    var lastAccessTime by xdDateTimeProp()

    // Deleting the user also deletes its tokens.
    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    // Deleting a service clears it from scope; if that empties it, beforeFlush deletes the token.
    val scope by xdLink0_N(XdService, onDeletePolicy = OnDeletePolicy.CLEAR)

    fun generateSecret(): String {
        // Thirty characters drawn only from letters and digits, using a SecureRandom source; start
        // and end of 0 let the library pick from its full default character range.
        val secret = RandomStringUtils.random(30, 0, 0, true, true, null, SecureRandom())
        // Only the SHA-256 hash is stored, so the plain secret returned here cannot be recovered
        // later.
        secretHash = hash(secret)
        return secret
    }

    fun access() {
        accessLogSaver.saveAccess(PermanentTokenAccessSaveAction(this, DateTime.now()))
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // A token without scope is rejected when new and removed otherwise
        if (this.scope.isEmpty() && !isRemoved) {
            if (isNew)
                throw EmptyFieldException(PermanentToken::class.java.simpleName, PermanentToken::getScope.strippedName)
            delete()
        }
    }

    companion object : XdNaturalEntityType<XdPermanentToken>("JPPermanentToken", SpringStoreContainer) {
        fun new(name: String, user: XdUser, scope: Iterable<XdService>) = new {
            this.name = name
            this.user = user
            this.username = user.login
            this.scope.addAll(scope)
            this.creationTime = DateTime.now()
        }

        fun find(secret: String): XdPermanentToken? {
            val value = XdPermanentToken.hash(secret)
            // Tokens are looked up by hashing the presented secret; a match records an access, a
            // miss returns null without logging.
            return XdPermanentToken.query(XdPermanentToken::secretHash eq value).firstOrNull()?.apply { access() }
        }

        fun hash(secret: String): String = MessageDigestUtil.sha256(secret)
    }
}
