package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

/**
 * A search algorithm added by a plugin of the duplicate user search; FindUserDuplicatesManager is
 * given every bean of this type.
 */
interface FindUserDuplicatesPlugin : FindUserDuplicatesAlgorithm
