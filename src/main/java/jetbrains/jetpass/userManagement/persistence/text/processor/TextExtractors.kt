/*
 * Declares Spring beans, each a TextExtractor built by textExtractor that names which string
 * properties of a persistent entity type are read as text. Most beans list only prop calls on one
 * type. The Jabber, email, VCS user name and project team beans take two types and also set
 * sources and target. sources maps an entity of the second type to a query of first-type entities,
 * and target maps each such entity back, so text held on contacts or projects is tied to a user or
 * a team.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.union

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Kotlin classes and functions are final by default; they are declared open so Spring can subclass
 * this configuration class.
 */
@Configuration
open class TextExtractors {

    // auth settings

    @Bean
    open fun authSettingsTextExtractor(): TextExtractor<XdAuthModule, XdAuthModule> = textExtractor(XdAuthModule) {
        prop(XdAuthModule::name)
    }

    // user groups

    @Bean
    open fun userGroupTextExtractor(): TextExtractor<XdBaseUserGroup, XdBaseUserGroup> = textExtractor(XdBaseUserGroup) {
        prop(XdBaseUserGroup::name)
    }

    // permissions

    @Bean
    open fun permissionTextExtractor(): TextExtractor<XdPermission, XdPermission> = textExtractor(XdPermission) {
        prop(XdPermission::name)
    }

    // projects

    @Bean
    open fun projectTextExtractor(): TextExtractor<XdProject, XdProject> = textExtractor(XdProject) {
        prop(XdProject::name)
    }

    // resources

    @Bean
    open fun resourceTextExtractor(): TextExtractor<XdResource, XdResource> = textExtractor(XdResource) {
        prop(XdResource::name)
    }

    // roles

    @Bean
    open fun roleTextExtractor(): TextExtractor<XdRole, XdRole> = textExtractor(XdRole) {
        prop(XdRole::name)
    }

    // services

    @Bean
    open fun serviceTextExtractor(): TextExtractor<XdService, XdService> = textExtractor(XdService) {
        prop(XdService::name)
    }

    // certificates

    @Bean
    open fun sslKeyStoreTextExtractor(): TextExtractor<XdKeyStore, XdKeyStore> = textExtractor(XdKeyStore) {
        prop(XdKeyStore::name)
    }
    @Bean
    open fun trustedCertificateTextExtractor(): TextExtractor<XdCertificate, XdCertificate> = textExtractor(XdCertificate) {
        prop(XdCertificate::name)
    }

    // users

    @Bean
    open fun userTextExtractor(): TextExtractor<XdBaseUser, XdBaseUser> = textExtractor(XdBaseUser) {
        // A base user contributes two text values, its login and its visible name.
        prop(XdBaseUser::login)
        prop(XdBaseUser::visibleName)
    }

    @Bean
    open fun jabberTextExtractor(): TextExtractor<XdJabberContact, XdBaseUser> = textExtractor(
        XdJabberContact,
        XdBaseUser
    ) {
        // Jabber contacts come from two places, then are unioned. For an XdUser, each
        // XdPasswordUserDetails among its details supplies its jabber, deduplicated by
        // mapDistinct. Any other base user kind, or null details, gives an empty query instead.
        // Contacts whose user link equals the given user are added as well.
        sources = { xdUser: XdBaseUser ->
            val jabbersFromDetails = (xdUser as? XdUser)?.details?.filterIsInstance(XdPasswordUserDetails)
                    ?.mapDistinct(XdPasswordUserDetails::jabber) ?: XdJabberContact.emptyQuery()
            jabbersFromDetails.union(XdJabberContact.query(XdJabberContact::user eq xdUser))
        }
        // The owner found through the contact's details wins; the direct user link is used only
        // when details or its user is null, matching the two branches of sources.
        target = { it.details?.user ?: it.user }
        prop(XdJabberContact::jabber)
    }

    @Bean
    open fun emailTextExtractor(): TextExtractor<XdEmailContact, XdBaseUser> = textExtractor(
        XdEmailContact,
        XdBaseUser
    ) {
        // Three email origins are unioned. The first is the email of every details entry, of any
        // details kind rather than only password details. The second is contacts linked directly
        // to the user. The third is the profile email as a one-element query when present. A base
        // user that is not an XdUser gets only the last two.
        sources = { xdUser: XdBaseUser ->
            val user = xdUser as? XdUser
            val emailsFromDetails = user?.details?.mapDistinct(XdBaseUserDetails::email) ?: XdEmailContact.emptyQuery()
            val userEmails = XdEmailContact.query(XdEmailContact::user eq xdUser)
            val profileEmails = xdUser.profile?.email?.let { XdEmailContact.queryOf(it) } ?: XdEmailContact.emptyQuery()
            emailsFromDetails.union(userEmails).union(profileEmails)
        }
        // Same fallback as the Jabber target: the details owner first, then the direct user link.
        target = { it.details?.user ?: it.user }
        prop(XdEmailContact::email)
    }

    @Bean
    open fun vcsUserNameTextExtractor(): TextExtractor<XdVCSUserName, XdBaseUser> = textExtractor(
        XdVCSUserName,
        XdBaseUser
    ) {
        // VCS user names are found only through their direct user link, so target can read that
        // same link back.
        sources = { xdUser: XdBaseUser -> XdVCSUserName.query(XdVCSUserName::user eq xdUser) }
        target = { it.user }
        prop(XdVCSUserName::name)
    }

    // project teams

    @Bean
    open fun projectTeamTextExtractor(): TextExtractor<XdProject, XdProjectTeam> = textExtractor(
        XdProject,
        XdProjectTeam
    ) {
        // The name of each project whose team equals the given team becomes text for that team.
        // The same name is also read for the project itself by projectTextExtractor.
        sources = { team: XdProjectTeam -> XdProject.query(XdProject::team eq team) }
        target = { it.team }
        prop(XdProject::name)
    }

}
