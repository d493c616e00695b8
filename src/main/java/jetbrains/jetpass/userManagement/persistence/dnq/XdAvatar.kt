/*
 * Abstract avatar owned by exactly one XdUser, and deleted along with that user. Subclasses build
 * the URL from an optional size and pixel ratio, and may return null.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

abstract class XdAvatar(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAvatar>("JPAvatar", SpringStoreContainer)

    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    abstract fun getAvatarURL(size: Int?, devicePixelRatio: Double?): String?
}
