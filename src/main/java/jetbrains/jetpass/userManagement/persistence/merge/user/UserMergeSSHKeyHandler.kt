/*
 * Moves SSH public keys from the user being merged away to the staying user by re-creating each
 * key from its stored data, then deletes every original key.
 */
package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.ssh.PublicKeyParseException
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.toList
import mu.KLogging
import org.springframework.stereotype.Component

@Component
internal class UserMergeSSHKeyHandler : UserMergeHandler {
    companion object : KLogging()

    override fun merge(removedUser: XdUser, stayingUser: XdUser) {
        removedUser.sshPublicKeys.toList().forEach {
            try {
                // A key whose data is null is not copied, but it is still deleted below.
                it.data?.let {
                    XdSshPublicKey.create(stayingUser, it)
                }
            } catch (e: PublicKeyParseException) {
                // Here `it` is the removed user's key, not the data, so the logged fingerprint is
                // the source key's.
                UserMergeSSHKeyHandler.logger.error(e) {
                    "Cannot copy SSH public key ${it.fingerPrint} from user ${removedUser.login} to user ${stayingUser.login}"
                }
            }
            // Runs after a copy, a skip or a parse failure, so the removed user is left with no
            // keys.
            it.delete()
        }
    }
}
