/*
 * Builds the event descriptor for each persistent entity type by pairing entity properties with
 * getters of the matching API interface. Each bean method passes the interface class to the entity
 * class's buildTypeDescriptor, together with either a mapping value declared elsewhere or a
 * builder lambda. The lambdas reuse private builder extensions for avatars, users, groups and
 * contacts. Those extensions start from the top-level mapUUIDObject, so shared fields are listed
 * in one place. The top-level auth module and user details helpers stack the same way: each calls
 * the more general helper before adding its own entries.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import java.io.Serializable

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.EndUserAgreementConsent
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.VCSUserName
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.authority.profile.Contact
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.GRAvatar
import jetbrains.jetpass.api.authority.profile.JabberContact
import jetbrains.jetpass.api.authority.profile.URLAvatar
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.api.dashboard.UserDashboard
import jetbrains.jetpass.api.feature.ScopedFeature
import jetbrains.jetpass.api.metrics.Metrics
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdMetrics
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import jetbrains.jetpass.api.authority.module.UserCreationAuthModule
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdUserCreationAuthModule

/**
 * With proxyBeanMethods off, Spring does not wrap these methods in a proxy. That is fine here
 * because no bean method calls another bean method; each builds its descriptor only from
 * buildTypeDescriptor and the builder helpers.
 */
@Configuration(proxyBeanMethods = false)
class EventMappingConfig {
    /**
     * Shared by every avatar descriptor, so the user and pictureUrl entries are the same for all
     * avatar kinds. Subtype beans add their own fields after calling this.
     */
    private fun <XD : XdAvatar, I : Avatar> TypeDescriptorBuilder<XD, I>.mapAvatar() {
        // The user entry is passed with null where an interface getter would go, so it has no
        // paired Avatar getter.
        map(AvatarUserProperty, null)

        // pictureUrl has no matching entity property, so it is named here and paired with
        // Avatar.getPictureUrl.
        map("pictureUrl", AvatarPictureUrlGetter)
    }

    /**
     * The base avatar descriptor holds only the two shared entries from mapAvatar: user and
     * pictureUrl.
     */
    @Bean
    fun avatarEventMapping(): TypeDescriptor = XdAvatar.buildTypeDescriptor(Avatar::class) {
        this.mapAvatar()
    }

    @Bean
    fun grAvatarEventMapping(): TypeDescriptor = XdGravatar.buildTypeDescriptor(GRAvatar::class) {
        this.mapAvatar()
        // Gravatar adds its email with no interface getter, for three entries in all: user,
        // pictureUrl and email.
        map(XdGravatar::email, null)
    }

    @Bean
    fun urlAvatarEventMapping(): TypeDescriptor = XdURLAvatar.buildTypeDescriptor(URLAvatar::class) {
        this.mapAvatar()
        // The entity's url property pairs with URLAvatar.avatarUrl, so a URL avatar carries four
        // entries: user, pictureUrl, url and avatarUrl.
        map(XdURLAvatar::url, URLAvatar::avatarUrl)
    }

    @Bean
    fun dataAvatarEventMapping(): TypeDescriptor = XdDataAvatar.buildTypeDescriptor(URLAvatar::class) {
        this.mapAvatar()
        // The image data is paired with URLAvatar.avatarUrl explicitly, as the url is in the URL
        // avatar descriptor, so both avatar kinds fill avatarUrl.
        map(DataAvatarDataProperty, DataAvatarUrlGetter)
        // The thumbnail is listed with a null getter, so a data avatar ends with four entries:
        // user, pictureUrl, data and thumbnail.
        map(DataAvatarThumbnailProperty, null)
    }

    @Bean
    fun permissionEventMapping(): TypeDescriptor = XdPermission.buildTypeDescriptor(Permission::class, PermissionEventMapping)

    @Bean
    fun resourceEventMapping(): TypeDescriptor = XdResource.buildTypeDescriptor(Resource::class, EventMappingConfigResourceEventMapping)

    @Bean
    fun roleEventMapping(): TypeDescriptor = XdRole.buildTypeDescriptor(Role::class, EventMappingConfigRoleEventMapping)

    /**
     * XdRole and XdDefaultRole are both described against Role. The interface class alone
     * therefore does not tell two descriptors apart; the entity class does.
     */
    @Bean
    fun defaultRoleEventMapping(): TypeDescriptor = XdDefaultRole.buildTypeDescriptor(Role::class, DefaultRoleEventMapping)

    /**
     * ServiceEventMapping is invoked with parentheses, so a new value is produced each time this
     * method runs, while the root service below passes a value as it stands.
     */
    @Bean
    fun serviceEventMapping(): TypeDescriptor = XdService.buildTypeDescriptor(Service::class, ServiceEventMapping())

    @Bean
    fun rootServiceEventMapping(): TypeDescriptor = XdRootService.buildTypeDescriptor(Service::class, RootServiceEventMapping)

    @Bean
    fun projectEventMapping(): TypeDescriptor = XdProject.buildTypeDescriptor(Project::class, EventMappingConfigProjectEventMapping)

    /**
     * The global project and the plain project share the Project interface, as the roles and
     * services above do.
     */
    @Bean
    fun globalProjectEventMapping(): TypeDescriptor = XdGlobalProject.buildTypeDescriptor(Project::class, GlobalProjectEventMapping)

    @Bean
    fun projectTeamEventMapping(): TypeDescriptor = XdProjectTeam.buildTypeDescriptor(ProjectTeam::class, EventMappingConfigProjectTeamEventMapping)

    @Bean
    fun projectRoleEventMapping(): TypeDescriptor = XdProjectRole.buildTypeDescriptor(ProjectRole::class, EventMappingConfigProjectRoleEventMapping)

    @Bean
    fun authorityHolderEventMapping(): TypeDescriptor = XdAuthorityHolder.buildTypeDescriptor(AuthorityHolder::class, AuthorityHolderEventMapping)

    private fun <XD : XdBaseUser, I : User> TypeDescriptorBuilder<XD, I>.mapUser() {
        // The id and alias entries from mapUUIDObject come first, so each user descriptor starts
        // with uuid and history.
        this.mapUUIDObject()
        // login, visible name and enabled are paired with a named User property.
        map(XdBaseUser::login, User::login)
        map(BaseUserVisibleName, UserName)
        map(XdBaseUser::banned, User::enabled)
    }

    @Bean
    fun baseUserEventMapping(): TypeDescriptor = XdBaseUser.buildTypeDescriptor(User::class) {
        this.mapUser()
    }

    @Bean
    fun guestUserEventMapping(): TypeDescriptor = XdGuestUser.buildTypeDescriptor(User::class) {
        this.mapUser()
    }

    @Bean
    fun userEventMapping(): TypeDescriptor = XdUser.buildTypeDescriptor(User::class) {
        this.mapUser()
        // A regular user adds creation time and a getter-less last access time to the five shared
        // entries, seven in all.
        map(BaseUserCreated, UserCreationTime)
        map(XdUser::lastAccessTime, null)
    }

    @Bean
    fun endUserAgreementConsentEventMapping(): TypeDescriptor = XdEndUserAgreementConsent.buildTypeDescriptor(EndUserAgreementConsent::class, EndUserAgreementConsentEventMapping)

    @Bean
    fun dashboardEventMapping(): TypeDescriptor = XdDashboard.buildTypeDescriptor(Dashboard::class, DashboardEventMapping)

    @Bean
    fun dashboardPermissionEventMapping(): TypeDescriptor = XdDashboardPermission.buildTypeDescriptor(DashboardPermission::class, DashboardPermissionEventMapping)

    /**
     * The argument has no parentheses, so it refers to a value named userDashboardEventMapping and
     * does not call this method. The same holds for the user details, VCS user name and widget
     * beans.
     */
    @Bean
    fun userDashboardEventMapping(): TypeDescriptor = XdUserDashboard.buildTypeDescriptor(UserDashboard::class, userDashboardEventMapping)

    @Bean
    fun aliasEventMapping(): TypeDescriptor = XdHistoryUUID.buildTypeDescriptor(Alias::class, AliasEventMapping)

    /**
     * Merge action entities are described against java.io.Serializable rather than a dedicated API
     * interface.
     */
    @Bean
    fun serializableEventMapping(): TypeDescriptor = XdMergeAction.buildTypeDescriptor(Serializable::class, SerializableEventMapping)

    /**
     * As with the service bean, the mapping is invoked here, so each call yields a fresh value.
     */
    @Bean
    fun sshPublicKeyEventMapping(): TypeDescriptor = XdSshPublicKey.buildTypeDescriptor(SshPublicKey::class, SshPublicKeyEventMapping())

    /**
     * Shared by the base, all-users and regular group descriptors.
     */
    private fun <XD : XdBaseUserGroup, I : UserGroup> TypeDescriptorBuilder<XD, I>.mapBaseGroup() {
        // Group descriptors carry uuid and history first, then name, description and parent group:
        // five entries for each of the three group kinds.
        this.mapUUIDObject()
        map(XdBaseUserGroup::name, UserGroup::getName)
        map(XdBaseUserGroup::description, UserGroup::description)
        // The parent group is listed with no interface getter.
        map(XdBaseUserGroup::parentGroup, null)
    }

    @Bean
    fun baseUserGroupEventMapping(): TypeDescriptor = XdBaseUserGroup.buildTypeDescriptor(UserGroup::class) {
        this.mapBaseGroup()
    }

    @Bean
    fun allUserGroupEventMapping(): TypeDescriptor = XdAllUsersGroup.buildTypeDescriptor(UserGroup::class) {
        this.mapBaseGroup()
    }

    @Bean
    fun userGroupEventMapping(): TypeDescriptor = XdUserGroup.buildTypeDescriptor(UserGroup::class) {
        this.mapBaseGroup()
    }

    @Bean
    fun profileEventMapping(): TypeDescriptor = XdProfile.buildTypeDescriptor(Profile::class, ProfileEventMapping)

    private fun <XD : XdContact, I : Contact> TypeDescriptorBuilder<XD, I>.mapContact() {
        // Both contact kinds list verified and user with a null getter and then add one paired
        // field of their own, three entries each.
        map(XdContact::verified, null)
        map(ContactUser, null)
    }

    @Bean
    fun emailContactEventMapping(): TypeDescriptor = XdEmailContact.buildTypeDescriptor(EmailContact::class) {
        this.mapContact()
        // The email field is paired with EmailContact.email, as the jabber field is with
        // JabberContact.getJabber in the Jabber descriptor.
        map(EmailContactEmailProperty, EmailContactEmailGetter)
    }

    @Bean
    fun jabberContactEventMapping(): TypeDescriptor = XdJabberContact.buildTypeDescriptor(JabberContact::class) {
        this.mapContact()
        // The jabber field pairs with JabberContact's getter, matching how the email descriptor
        // pairs its field.
        map(JabberContactJabberProperty, JabberContactJabberGetter)
    }

    @Bean
    fun authModuleEventMapping(): TypeDescriptor = XdAuthModule.buildTypeDescriptor(AuthModule::class, AuthModuleEventMapping)

    @Bean
    fun userDetailsEventMapping(): TypeDescriptor = XdBaseUserDetails.buildTypeDescriptor(UserDetails::class, userDetailsEventMapping)

    /**
     * File entities are described only through the IdItem interface.
     */
    @Bean
    fun idItemEventMapping(): TypeDescriptor = XdFile.buildTypeDescriptor(IdItem::class, IdItemEventMapping)

    @Bean
    fun vcsUserNameEventMapping(): TypeDescriptor = XdVCSUserName.buildTypeDescriptor(VCSUserName::class, vcsUserNameEventMapping)

    @Bean
    fun keyStoreEventMapping(): TypeDescriptor = XdKeyStore.buildTypeDescriptor(KeyStore::class, KeyStoreEventMapping)

    @Bean
    fun certificateEventMapping(): TypeDescriptor = XdCertificate.buildTypeDescriptor(Certificate::class, CertificateEventMapping)

    @Bean
    fun metricsEventMapping(): TypeDescriptor = XdMetrics.buildTypeDescriptor(Metrics::class, MetricsEventMapping)

    @Bean
    fun permanentTokenEventMapping(): TypeDescriptor = XdPermanentToken.buildTypeDescriptor(PermanentToken::class, PermanentTokenEventMapping)

    /**
     * Several mapping values carry an EventMappingConfig prefix in their names; they are used as
     * they stand.
     */
    @Bean
    fun refreshTokenEventMapping(): TypeDescriptor = XdRefreshToken.buildTypeDescriptor(RefreshToken::class, EventMappingConfigRefreshTokenEventMapping)

    @Bean
    fun approvedScopeEventMapping(): TypeDescriptor = XdApprovedScope.buildTypeDescriptor(ApprovedScope::class, ApprovedScopeEventMapping)

    @Bean
    fun widgetEventMapping(): TypeDescriptor = XdWidget.buildTypeDescriptor(Widget::class, widgetEventMapping)

    /**
     * Hub features are described against the ScopedFeature interface.
     */
    @Bean
    fun hubFeatureEventMapping(): TypeDescriptor = XdHubFeature.buildTypeDescriptor(ScopedFeature::class, HubFeatureEventMapping)
}

/**
 * This is the root of every helper chain in the file. The entity uuid pairs with getId and history
 * with getAliases, so each descriptor built through it exposes an id and aliases.
 */
fun <XD : XdUUIDObject, I: IdItem> TypeDescriptorBuilder<out XD, out I>.mapUUIDObject() {
    map(XdUUIDObject::uuid, IdItem::getId)
    map(XdUUIDObject::history, IdItem::getAliases)
}

fun <XD : XdAuthModule, I: AuthModule> TypeDescriptorBuilder<out XD, out I>.mapAuthModule() {
    // Each module helper calls the next more general one before adding its own fields. This builds
    // the chain UUID object, auth module, user creation module, external module.
    mapUUIDObject()
    map(XdAuthModule::name, AuthModule::getName)
    map(XdAuthModule::ordinal, AuthModule::getOrdinal)
}

fun <XD : XdUserCreationAuthModule, I: UserCreationAuthModule> TypeDescriptorBuilder<out XD, out I>.mapUserCreationAuthModule() {
    mapAuthModule()
    // The createNewUsers flag pairs with isAllowedCreateNewUsers, giving five entries: uuid,
    // history, name, ordinal and createNewUsers.
    map(XdUserCreationAuthModule::createNewUsers, UserCreationAuthModule::isAllowedCreateNewUsers)
}

fun <XD : XdExternalAuthModule, I: ExternalAuthModule> TypeDescriptorBuilder<out XD, out I>.mapExternalAuthModule() {
    mapUserCreationAuthModule()
    // An external module adds the server url on top of the five user creation entries, six in all.
    map(XdExternalAuthModule::url, ExternalAuthModule::getServerUrl)
}

fun <XD : XdExternalOAuth2Module, I: ExternalOAuth2Module> TypeDescriptorBuilder<out XD, out I>.mapExternalOAuth2Module() {
    mapExternalAuthModule()
    // The client secret goes through mapSecret rather than map, the only mapSecret call here. An
    // external OAuth2 module thus has seven entries.
    mapSecret(XdExternalOAuth2Module::clientSecret, ExternalOAuth2Module::getClientSecret)
}

fun <XD : XdExternalPasswordAuthModule, I : ExternalPasswordAuthModule> TypeDescriptorBuilder<out XD, out I>.mapExternalPasswordModule() {
    mapExternalAuthModule()
    // The entity key pairs with getKeyStore.
    map(XdExternalPasswordAuthModule::key, ExternalPasswordAuthModule::getKeyStore)
    // The savePassword flag has no interface getter. With the change password URI, a password
    // module totals nine entries.
    map(XdExternalPasswordAuthModule::savePassword, null)
    map(XdExternalPasswordAuthModule::changePasswordUri, ExternalPasswordAuthModule::getChangePasswordUri)
}

fun <XD : XdBaseUserDetails, I : UserDetails> TypeDescriptorBuilder<out XD, out I>.mapUserDetails() {
    mapUUIDObject()
    // The three last-access fields and the secret are all listed with null getters.
    map(XdBaseUserDetails::lastAccessAddress, null)
    map(XdBaseUserDetails::lastAccessTime, null)
    map(XdBaseUserDetails::lastAccessUserAgent, null)
    map(XdBaseUserDetails::secret, null)
    // authSetting is the only details field paired with a getter: getAuthModule. This gives seven
    // entries, counting uuid and history.
    map(XdBaseUserDetails::authSetting, UserDetails::getAuthModule)
}
