package jetbrains.jetpass.api.settings

interface BackupSettings : Settings {
    val backupFolder: String?

    /**
     * Archive formats of a backup. The name is the stored value and the file-name suffix.
     */
    enum class ArchiveType(private val typeName: String) {
        ZIP("zip"),
        TAR_GZ("tar.gz");

        // The stored name, not the constant name: TAR_GZ gives "tar.gz".
        fun getName(): String = typeName

        companion object {
            /**
             * The type whose name, or constant name, matches ignoring case; null for any other
             * value.
             */
            @JvmStatic
            fun fromName(name: String): ArchiveType? =
                values().firstOrNull { it.typeName.equals(name, ignoreCase = true) || it.name.equals(name, ignoreCase = true) }

            /**
             * "TAR.GZ" and "tar_gz" both give TAR_GZ; null gives null.
             */
            @JvmStatic
            fun getType(name: String?): ArchiveType? = name?.let { fromName(it) }
        }
    }
}
