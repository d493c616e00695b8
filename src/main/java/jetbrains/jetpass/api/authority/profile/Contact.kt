/*
 * Marker type with no members, the base of the contact kinds.
 */
package jetbrains.jetpass.api.authority.profile

interface Contact
