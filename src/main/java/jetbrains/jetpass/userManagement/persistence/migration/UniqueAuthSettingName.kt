/*
 * Makes auth module names unique ignoring case: walking modules in sorted order, the first holder
 * of a name keeps it and later ones get " (n)" appended.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

class UniqueAuthSettingName : MigrationImpl() {

    override fun apply() {
        val duplicates = HashMap<String, Int>()
        for (authSettings in XdAuthModule.sorted.toList()) {
            val name = authSettings.name.toLowerCase()
            // Example: "LDAP", "ldap", "Ldap" become "LDAP", "ldap (1)", "Ldap (2)".
            val number = duplicates[name] ?: 0
            if (number > 0) {
                // append a counter to make a duplicated name unique
                authSettings.name = "${authSettings.name} ($number)"
            }
            duplicates[name] = number + 1
        }
    }
}
