package jetbrains.jetpass.ssh

/**
 * The text is not a valid SSH public key.
 */
class PublicKeyParseException(message: String, cause: Throwable? = null) : Exception(message, cause)
