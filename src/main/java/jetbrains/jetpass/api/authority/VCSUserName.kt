/*
 * Marker type with no members for a version control user name.
 */
package jetbrains.jetpass.api.authority

interface VCSUserName
