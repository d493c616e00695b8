package jetbrains.jetpass.userManagement.persistence.authmodule

import java.util.concurrent.ConcurrentHashMap

import javax.ws.rs.client.WebTarget

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule

import org.springframework.stereotype.Component

/**
 * HTTP client targets of the external auth modules, one per module, keyed by the module's uuid.
 */
@Component("webTargetCache")
class WebTargetCache {
    private val targets = ConcurrentHashMap<String, WebTarget>()

    /**
     * Drops the target of module, so the next request builds one from its current url, timeouts
     * and key store.
     */
    fun remove(module: XdExternalAuthModule) {
        targets.remove(module.uuid)
    }
}
