/*
 * Marker type with no members for an end user agreement.
 */
package jetbrains.jetpass.api.settings

interface EndUserAgreement
