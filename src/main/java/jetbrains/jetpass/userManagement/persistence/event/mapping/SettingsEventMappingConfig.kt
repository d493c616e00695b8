/*
 * Registers one Spring bean per settings type, each a descriptor from buildTypeDescriptor that
 * pairs a persistent entity, given by its companion object, with the API settings interface it
 * stands for in event mapping. Each builder block calls mapUUIDObject first and then lists
 * explicit property pairs, except the end-user agreement block, which is empty. Passwords are
 * paired through mapSecret rather than map. The beans do not reference one another, so the order
 * of these methods does not matter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.ClientCertAuthSettings
import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdClientCertAuthSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The class and its bean methods are open because Spring subclasses configuration classes to proxy
 * their bean methods, and Kotlin classes and functions are final by default.
 */
@Configuration
open class SettingsEventMappingConfig {
    @Bean
    open fun settingsEventMapping() =
            buildTypeDescriptor(XdSettings.Companion, Settings::class) {
                mapUUIDObject()
            }

    @Bean
    open fun internalSettingsEventMapping() =
            buildTypeDescriptor(XdInternalSettings.Companion, InternalSettings::class) {
                mapUUIDObject()
                // The persistent captchaSecretKey fills the API captchaPrivateKey. The pair is
                // written with property references, so renaming either side means updating this
                // line.
                map(XdInternalSettings::captchaSecretKey, InternalSettings::captchaPrivateKey)
            }

    @Bean
    open fun licenseSettingsEventMapping() =
            buildTypeDescriptor(XdLicenseSettings.Companion, LicenseSettings::class) {
                mapUUIDObject()
            }

    @Bean
    open fun backupSettingsEventMapping() =
            buildTypeDescriptor(XdBackupSettings.Companion, BackupSettings::class) {
                mapUUIDObject()
                // The underscore-prefixed persistent property backs the API backupFolder, so the
                // two names differ and need this explicit pair.
                map(XdBackupSettings::_backupFolder, BackupSettings::backupFolder)
            }

    @Bean
    open fun publicSettingsEventMapping() =
            buildTypeDescriptor(XdPublicSettings.Companion, PublicSettings::class) {
                mapUUIDObject()
                // The property names match on both sides, yet the pair is still listed explicitly.
                map(XdPublicSettings::locale, PublicSettings::locale)
            }

    @Bean
    open fun smtpSettingsEventMapping() =
            buildTypeDescriptor(XdSMTPSettings.Companion, SMTPSettings::class) {
                mapUUIDObject()
                // The persistent key fills the API keyStore.
                map(XdSMTPSettings::key, SMTPSettings::keyStore)
                // Unlike the other pairs in this file, the SMTP password goes through mapSecret.
                mapSecret(XdSMTPSettings::password, SMTPSettings::password)
            }

    @Bean
    open fun jabberSettingsEventMapping() =
            buildTypeDescriptor(XdJabberSettings.Companion, JabberSettings::class) {
                mapUUIDObject()
                // The Jabber password also goes through mapSecret, just as the SMTP password does.
                mapSecret(XdJabberSettings::password, JabberSettings::password)
            }

    @Bean
    open fun importSettingsEventMapping() =
            buildTypeDescriptor(XdImportSettings.Companion, ImportSettings::class) {
                mapUUIDObject()
                // Like the backup folder, the import folder comes from an underscore-prefixed
                // persistent property.
                map(XdImportSettings::_importFolder, ImportSettings::importFolder)
            }

    @Bean
    open fun throttlingSettingsEventMapping() =
            buildTypeDescriptor(XdThrottlingSettings.Companion, ThrottlingSettings::class) {
                mapUUIDObject()
                // The persistent whiteList property is what fills ThrottlingSettings.whiteList.
                map(XdThrottlingSettings::whiteList, ThrottlingSettings::whiteList)
                // A null target registers this persistent property with no API property on the
                // ThrottlingSettings side.
                map(XdThrottlingSettings::addressThrottlingEnabled, null)
                // The address white list is handled the same way as the line above, with a null
                // target.
                map(XdThrottlingSettings::addressWhiteList, null)
            }

    @Bean
    open fun clientCertAuthSettingsEventMapping() =
            buildTypeDescriptor(XdClientCertAuthSettings.Companion, ClientCertAuthSettings::class) {
                // No property pairs follow the UUID mapping, so nothing beyond mapUUIDObject is
                // declared here.
                mapUUIDObject()
            }

    /**
     * The block is empty, so this is the only descriptor here without a mapUUIDObject call.
     */
    @Bean
    open fun endUserAgreementEventsMapping() =
            buildTypeDescriptor(XdEndUserAgreement.Companion, EndUserAgreement::class) {}
}
