/*
 * Details read from a certificate: its type, algorithm, version, serial number, issuer, subject,
 * validity window and optional fingerprint.
 */
package jetbrains.jetpass.api.ssl

import java.util.Calendar

interface CertificateInfo {
    val certificateType: String
    val algorithm: String
    val version: Int
    val serialNumber: String
    val issuedBy: String
    val issuedTo: String
    val validFrom: Calendar
    val validTo: Calendar
    val fingerprint: Fingerprint?
}
