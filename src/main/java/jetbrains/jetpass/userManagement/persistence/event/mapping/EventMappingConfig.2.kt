package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.UserCreationAuthModule
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule

/**
 * Shared base mapping for every persistent entity with a UUID. Each more specific mapping below
 * calls down this chain, so a property added here reaches all module and user-details descriptors.
 */
fun <XD : XdUUIDObject, I: IdItem> TypeDescriptorBuilder<out XD, out I>.mapUUIDObject() {
    map(XdUUIDObject::uuid, IdItem::getId)
    map(XdUUIDObject::history, IdItem::getAliases)
}

fun <XD : XdAuthModule, I: AuthModule> TypeDescriptorBuilder<out XD, out I>.mapAuthModule() {
    mapUUIDObject()
    map(XdAuthModule::name, AuthModule::getName)
    map(XdAuthModule::ordinal, AuthModule::getOrdinal)
}

fun <XD : XdUserCreationAuthModule, I: UserCreationAuthModule> TypeDescriptorBuilder<out XD, out I>.mapUserCreationAuthModule() {
    mapAuthModule()
    map(XdUserCreationAuthModule::createNewUsers, UserCreationAuthModule::isAllowedCreateNewUsers)
}

fun <XD : XdExternalAuthModule, I: ExternalAuthModule> TypeDescriptorBuilder<out XD, out I>.mapExternalAuthModule() {
    mapUserCreationAuthModule()
    map(XdExternalAuthModule::url, ExternalAuthModule::getServerUrl)
}

fun <XD : XdExternalOAuth2Module, I: ExternalOAuth2Module> TypeDescriptorBuilder<out XD, out I>.mapExternalOAuth2Module() {
    // Calling the parent mapping first means the UUID, name, ordinal, user-creation flag and URL
    // are registered before the OAuth2-specific secret.
    mapExternalAuthModule()
    // The client secret goes through mapSecret rather than map, so it is kept apart from the plain
    // property mappings.
    mapSecret(XdExternalOAuth2Module::clientSecret, ExternalOAuth2Module::getClientSecret)
}

fun <XD : XdExternalPasswordAuthModule, I : ExternalPasswordAuthModule> TypeDescriptorBuilder<out XD, out I>.mapExternalPasswordModule() {
    mapExternalAuthModule()
    map(XdExternalPasswordAuthModule::key, ExternalPasswordAuthModule::getKeyStore)
    // A null getter registers the property with no API counterpart. The field is still listed in
    // the descriptor but takes no value from the item.
    map(XdExternalPasswordAuthModule::savePassword, null)
    map(XdExternalPasswordAuthModule::changePasswordUri, ExternalPasswordAuthModule::getChangePasswordUri)
}

fun <XD : XdBaseUserDetails, I : UserDetails> TypeDescriptorBuilder<out XD, out I>.mapUserDetails() {
    mapUUIDObject()
    // These access-tracking fields and the secret are mapped with null, so they appear in the
    // descriptor without being read from UserDetails.
    map(XdBaseUserDetails::lastAccessAddress, null)
    map(XdBaseUserDetails::lastAccessTime, null)
    map(XdBaseUserDetails::lastAccessUserAgent, null)
    map(XdBaseUserDetails::secret, null)
    map(XdBaseUserDetails::authSetting, UserDetails::getAuthModule)
}
