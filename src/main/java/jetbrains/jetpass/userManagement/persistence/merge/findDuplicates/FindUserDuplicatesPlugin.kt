package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

/**
 * A plugin of the duplicate user search; FindUserDuplicatesManager is given every bean of this
 * type.
 */
interface FindUserDuplicatesPlugin
