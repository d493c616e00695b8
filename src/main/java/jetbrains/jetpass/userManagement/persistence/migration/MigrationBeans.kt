/*
 * Wires up the user-management data migrations as Spring beans and assembles them into one
 * MigrationContainer whose migrations property holds an explicit, ordered list. Most entries are
 * constructed directly inside that list. The rest come from @Bean methods of this same class, and
 * each of those methods is called exactly once from the list. Some entries get a name property
 * assigned through apply, giving strings such as "AddRoleKey.3" or "order4", and one entry is also
 * flagged as a repair migration.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration("user-management-migration-beans")
open class MigrationBeans {
    /**
     * Builds the container and fills it with every migration in a fixed sequence; this is the only
     * place in the class where the bean-method migrations and the inline ones are brought
     * together.
     */
    @Bean
    open fun jetPassMigrationContainer(): MigrationContainer = MigrationContainer().apply {
        // listOf keeps the written order, so an entry's position in migrations is exactly where it
        // stands here. For example, order1() lands directly after moveResourceIdToKeyAndSetUUID()
        // and before order2(), and inserting a line shifts every later entry by one.
        migrations = listOf(
            MakePermissionsToBeUUIDObjects(),
            AddOperationAndEntityTypeToPermission(),
            RenameJPRootUserGroupToJPAllUsersGroup(),
            SetParentUserGroupToOrphants(),
            RenameJPDeprecatedUserDetailsToJPUsernamePasswordUserDetails(),
            MoveEmailToUsernamePropertyInUsernamePasswordUserDetails(),
            addSaltToJPPasswords(),
            MoveGlobalSpaceToSingleton(),
            RemoveSpaceItemsWithoutId(),
            FixJPPasswordUserDetails(),
            AddLinkFromContactToDetails(),
            SetUUIDForAllUUIDObjectsAgain(),
            checkAllUserDetailsAssociated(),
            RemoveDuplicateURLsOfExternalAuthSetting(),
            RenameJPSpaceItemsToJPResources(),
            renameJPSpaceItemsLinks(),
            MoveRootServiceToSpecialRootService(),
            installDefaultHubRoles(),
            DropPeristentEvents().apply { name = "jetbrains.jetpass.userManagement.persistence.migration.DropPeristentEvents.11" },
            ConvertTargetUUID2TargetId(),
            moveResourceIdToKeyAndSetUUID(),
            order1(),
            order2(),
            order3(),
            order4(),
            usernamePassword(),
            EmailPasswordLoginMigration(),
            EmptyAndNotUniqueLoginFix(),
            JPContactAndUserProfileUpgradeMigration(),
            ScaleIcons(),
            convertAuthModuleOrdinalFromLongToInt(),
            OrderAuthModules(),
            JPAvatar2BidirectionalMigration(),
            SetRoleGlobality(),
            ClearSaltFromLegacyJPUsernamePasswordDetails(),
            cleanGarbageAvatars(),
            order5(),
            MakeJPSpacesToBeUUIDObjects(),
            AssignJPServiceKey(),
            addGroupResourceMigration(),
            order6(),
            defineVCSUserNames(),
            RenameJPSpaceRoleToJPProjectRole(),
            RenameJPProjectRoleProjectLink(),
            RenameJPSpaceToJPProject(),
            HealJPGlobalProjectRole(),
            ReplaceRestrictedCharactersInGroupName(),
            UniqueAuthSettingName(),
            UniqueProjectKeyAndName2(),
            AddRoleKey().apply { name = "AddRoleKey.3"},
            DashRoleKey(),
            updateJPResourceProjectRelation(),
            MigrateRootLicense2RootService(),
            setHostService(),
            SetCreationTimeToAllUsers(),
            addAllUsersGroupResource(),
            SetCreationTimeToAllProjects().apply { name = "SetCreationTimeToAllProjects.3" },
            SetDefaultProjectForUserGroup(),
            SshPublicKeyDataFormatChange(),
            AddSecretsToUserDetails(),
            SetGlobalProjectForResourcesWithoutProjects().apply { name = "SetGlobalProjectForResourcesWithoutProjects.1" },
            RenameUUIDObjectEvent2Event(),
            FixResourcesInMultipleProjects(),
            SplitDataUriAndCommonUriForJPUrlAvatarModel(),
            RemoveUsersFromAllUsersGroup(),
            RestoreDefaultTeamRoles(),
            SetDeveloperAndProjectAdminRolesAndDefaultToBeTeam(),
            SetLastAccessTime(),
            removeEventsAboutDeletedEntityTypes(),
            DenormalizeEventAuthorUUIDAndTimestamp(),
            FixNotUniqueAuthModuleNameAndName(),
            order7(),
            FixJPAllUsersGroupResource(),
            clearJPAvatarAssociation(),
            order8(),
            RebuildTextIndex().apply { name = "RebuildTextIndex.3" },
            InitHistoryUUIDAction(),
            FixBrokenDefaultRoleKeyAndNameIndex(),
            fixBrokenResourceKeyIndex(),
            FixReferencesOfServices().apply {
                // Of all entries in this list, only FixReferencesOfServices has isRepairMigration
                // set to true; every other entry keeps whatever default its class gives.
                isRepairMigration = true
            },
            FixMultipleParentLinks(),
            MoveTrustStoreCertificateDataToTrustStoreEntry(),
            CreateGuestDashboard(),
            NormalizeServiceRedirectURIs(),
            SetRefreshTokenCreateAndLastAccessTime(),
            RemoveInvalidRedirectURIs(),
            validateDefaultRoleServiceKeyIndex(),
            fixUserGroupResourceHomeURL(),
            SeparateProfileContacts(),
            MoveFeatureFlagsToNewScheme(),
            AddProjectTeamsMigration(),
            RemoveExplicitDeveloperRoleFromTeamMembers(),
            RemoveTeamRoleMigration(),
            RenameServiceVisibleGroups().apply { name = "RenameServiceVisibleGroups.1" },
            addEndUserAgreement(),
            ReplaceWidgetIdByKeyInDashboards(),
            BackupThrottlingAddressSettings(),
            RebuildTextIndexForTeams().apply { name = "RebuildTeaxtIndexForTeams" },
            FixGroupResourceNames(),
            replaceGlobalTeamWithGroup()
        )
    }

    /**
     * Returned as a bean, so Spring processes this instance (for example, field injection) and the
     * list receives that managed singleton; entries constructed inline in the list are plain
     * objects that Spring does not process.
     */
    @Bean
    open fun addSaltToJPPasswords(): AddSaltToJPPasswords = AddSaltToJPPasswords()

    @Bean
    open fun checkAllUserDetailsAssociated(): CheckAllUserDetailsAssociated = CheckAllUserDetailsAssociated()

    @Bean
    open fun renameJPSpaceItemsLinks(): RenameJPSpaceItemsLinks = RenameJPSpaceItemsLinks()

    @Bean
    open fun installDefaultHubRoles(): InstallDefaultHubRoles = InstallDefaultHubRoles()

    @Bean
    open fun moveResourceIdToKeyAndSetUUID(): MoveResourceIdToKeyAndSetUUID = MoveResourceIdToKeyAndSetUUID()

    /**
     * The eight OrderMigration beans share one class and differ only in name, "order1" through
     * "order8". Each is a separate singleton and appears once in the list at its own position; for
     * example, order5 sits between cleanGarbageAvatars() and MakeJPSpacesToBeUUIDObjects().
     */
    @Bean
    open fun order1(): OrderMigration = OrderMigration().apply { name="order1"}

    @Bean
    open fun order2(): OrderMigration = OrderMigration().apply { name="order2"}

    @Bean
    open fun order3(): OrderMigration = OrderMigration().apply { name="order3"}

    @Bean
    open fun order4(): OrderMigration = OrderMigration().apply { name="order4"}

    @Bean
    open fun order5(): OrderMigration = OrderMigration().apply { name="order5"}

    @Bean
    open fun order6(): OrderMigration = OrderMigration().apply { name="order6"}

    @Bean
    open fun order7(): OrderMigration = OrderMigration().apply { name="order7"}

    /**
     * Last of the series: in the list it follows clearJPAvatarAssociation() and precedes the
     * RebuildTextIndex entry named "RebuildTextIndex.3".
     */
    @Bean
    open fun order8(): OrderMigration = OrderMigration().apply { name="order8"}

    @Bean
    open fun usernamePassword(): UsernamePasswordLoginMigration = UsernamePasswordLoginMigration()

    @Bean
    open fun convertAuthModuleOrdinalFromLongToInt(): ConvertAuthModuleOrdinalFromLongToInt = ConvertAuthModuleOrdinalFromLongToInt()

    /**
     * Two different names apply here: the context registers the bean as addGroupResourceMigration,
     * while its own name property is set to "AddGroupResource.1".
     */
    @Bean
    open fun addGroupResourceMigration(): AddGroupResource = AddGroupResource().apply {
            name= "AddGroupResource.1"
    }

    @Bean
    open fun cleanGarbageAvatars(): CleanGRAvatarsWithEmptyEmails = CleanGRAvatarsWithEmptyEmails()

    @Bean
    open fun defineVCSUserNames(): DefineVCSUserNames = DefineVCSUserNames()

    @Bean
    open fun updateJPResourceProjectRelation(): UpdateJPResourceProjectRelation = UpdateJPResourceProjectRelation()

    @Bean
    open fun setHostService(): SetHostService = SetHostService()

    @Bean
    open fun addAllUsersGroupResource(): AddAllUsersGroupResource = AddAllUsersGroupResource()

    @Bean
    open fun removeEventsAboutDeletedEntityTypes(): RemoveEventsAboutDeletedEntityTypes = RemoveEventsAboutDeletedEntityTypes()

    @Bean
    open fun clearJPAvatarAssociation(): ClearJPAvatarAssociation = ClearJPAvatarAssociation()

    @Bean
    open fun fixBrokenResourceKeyIndex(): FixBrokenResourceKeyIndex = FixBrokenResourceKeyIndex()

    @Bean
    open fun validateDefaultRoleServiceKeyIndex(): ValidateDefaultRoleServiceKeyIndex = ValidateDefaultRoleServiceKeyIndex()

    @Bean
    open fun fixUserGroupResourceHomeURL(): FixUserGroupResourceHomeURL = FixUserGroupResourceHomeURL()

    @Bean
    open fun addEndUserAgreement(): AddEndUserAgreement = AddEndUserAgreement()

    /**
     * This is the final entry of the list, so ReplaceGlobalTeamWithGroup comes after
     * FixGroupResourceNames and after every other migration.
     */
    @Bean
    open fun replaceGlobalTeamWithGroup(): ReplaceGlobalTeamWithGroup = ReplaceGlobalTeamWithGroup()
}
