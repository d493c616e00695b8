package jetbrains.jetpass.core.security

import java.security.SecureRandom

/**
 * One SecureRandom shared by the whole application, seeded once.
 */
object SecureRandomSingleton {
    /**
     * SecureRandom may be used from many threads at once, so one instance serves all callers.
     */
    private val random = SecureRandom()

    @JvmStatic
    fun get(): SecureRandom = random
}
