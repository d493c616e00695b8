/*
 * Marker type with no members for an end user agreement consent.
 */
package jetbrains.jetpass.api.authority

interface EndUserAgreementConsent
