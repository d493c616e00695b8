/*
 * Avatar subtype that adds no members to the picture URL.
 */
package jetbrains.jetpass.api.authority.profile

interface DefaultAvatar : Avatar
