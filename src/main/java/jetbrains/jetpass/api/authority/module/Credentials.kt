package jetbrains.jetpass.api.authority.module

/**
 * Marker for whatever an auth module accepts to authenticate a user.
 */
interface Credentials
