/*
 * Configures the builder for XdKeyStore against KeyStore. It applies the UUID object mapping
 * first, then registers the data and password properties.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore

internal object KeyStoreEventMapping : (TypeDescriptorBuilder<XdKeyStore, out KeyStore>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdKeyStore, out KeyStore>) {
        builder.mapUUIDObject()
        // Both key store properties are passed with null in place of a KeyStore getter.
        builder.map(KeyStoreDataProperty, null)
        builder.map(KeyStorePasswordProperty, null)
    }
}
