package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

/**
 * Repairs an orphan by listing it under its own referenced service.
 */
internal object AddResourceToItsService : (XdResource) -> Unit {
    override fun invoke(it: XdResource) {
        it.service.resources.add(it)
    }
}
