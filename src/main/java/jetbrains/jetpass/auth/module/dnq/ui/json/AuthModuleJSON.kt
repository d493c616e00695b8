package jetbrains.jetpass.auth.module.dnq.ui.json

/**
 * Describes an auth module on the login page.
 */
open class AuthModuleJSON {
    /**
     * Mutable, with a no-argument constructor, so a mapper can fill it field by field.
     */
    var name: String? = null
}
