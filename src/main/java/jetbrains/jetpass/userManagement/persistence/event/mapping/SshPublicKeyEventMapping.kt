/*
 * Registers the single field mapping for SSH public keys: the user field, paired with no API
 * getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey

internal class SshPublicKeyEventMapping : Function1<TypeDescriptorBuilder<XdSshPublicKey, out SshPublicKey>, Unit> {
    
    override fun invoke(receiver: TypeDescriptorBuilder<XdSshPublicKey, out SshPublicKey>) {
        receiver.map(XdSshPublicKey::user, null)
    }
}
