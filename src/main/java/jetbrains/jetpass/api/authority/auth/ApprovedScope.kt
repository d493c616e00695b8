/*
 * Marker type with no members for an approved scope.
 */
package jetbrains.jetpass.api.authority.auth

interface ApprovedScope
