package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getDBName

/**
 * Rewrites the ordinal of auth modules stored as a Long into the Int the property now holds.
 */
class ConvertAuthModuleOrdinalFromLongToInt : MigrationImpl() {
    override fun apply() {
        // The raw stored property is read by its database name, so its actual stored type can be
        // checked.
        val ordinalName = XdAuthModule::ordinal.getDBName(XdAuthModule)
        // The list is fully read before any property is rewritten.
        for (module in XdAuthModule.all().toList()) {
            val ordinal = module.entity.getProperty(ordinalName)
            // Values that are already Int, or missing, are left as they are.
            if (ordinal is Long) {
                // A Long beyond the Int range wraps, e.g. 4294967297 becomes 1.
                module.entity.setProperty(ordinalName, ordinal.toInt())
            }
        }
    }
}
