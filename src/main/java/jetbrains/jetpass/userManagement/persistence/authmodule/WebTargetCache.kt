package jetbrains.jetpass.userManagement.persistence.authmodule

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule

import org.springframework.stereotype.Component

/**
 * The cache of the HTTP client targets of the external auth modules. This module builds no
 * targets (the auth modules' clients are handed in), so there is none to keep here.
 */
@Component("webTargetCache")
class WebTargetCache {
    /**
     * Drops the target of module, so the next request builds one from its current url, timeouts
     * and key store; with no targets kept, there is nothing to drop.
     */
    fun remove(module: XdExternalAuthModule) {
    }
}
