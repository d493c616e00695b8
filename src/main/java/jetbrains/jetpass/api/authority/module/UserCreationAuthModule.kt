/*
 * An auth module that reports whether it may create new users.
 */
package jetbrains.jetpass.api.authority.module

interface UserCreationAuthModule : AuthModule {
    fun isAllowedCreateNewUsers(): Boolean
}
