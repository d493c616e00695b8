/*
 * Avatar subtype with no members beyond the inherited picture URL.
 */
package jetbrains.jetpass.api.authority.profile

interface GRAvatar : Avatar
