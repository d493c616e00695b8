package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

/**
 * Renumbers the auth modules 0, 1, 2, ... in their current order, so no two share an ordinal.
 */
class OrderAuthModules : MigrationImpl() {
    override fun apply() {
        // toList() fixes the order before any ordinal is rewritten. For example, three modules
        // become 0, 1 and 2.
        XdAuthModule.sorted.toList().forEachIndexed { index, module ->
            module.ordinal = index
        }
    }
}
