package jetbrains.jetpass.api.settings

import jetbrains.jetpass.api.ssl.KeyStore

interface SMTPSettings : Settings {
    val keyStore: KeyStore?
    val password: String?

    /**
     * Mail transport protocols. The name is the stored value.
     */
    enum class Protocol(private val protocolName: String) {
        // These are the stored names; NotificationService.send treats any name not listed here as
        // plain SMTP.
        SMTP("smtp"),
        SMTPS("smtps"),
        STARTTLS("starttls");

        // Lower case, such as "smtps".
        fun getName(): String = protocolName

        companion object {
            /**
             * The protocol whose name matches ignoring case; null for any other value.
             */
            @JvmStatic
            fun fromName(name: String): Protocol? =
                values().firstOrNull { it.protocolName.equals(name, ignoreCase = true) }
        }
    }
}
