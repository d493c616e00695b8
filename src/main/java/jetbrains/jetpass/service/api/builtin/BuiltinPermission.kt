package jetbrains.jetpass.service.api.builtin

/**
 * Keys of the permissions every installation has.
 */
object BuiltinPermission {
    /**
     * The key of the permission that makes a user a low-level administrator.
     */
    const val lowLevelJetPassAdminPermissionKey = "low-level-admin"
}
