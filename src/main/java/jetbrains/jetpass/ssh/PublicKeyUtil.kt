package jetbrains.jetpass.ssh

object PublicKeyUtil {
    private val WHITESPACE = Regex("\\s+")
    private val KEY_TYPE = Regex("(ssh|ecdsa|sk)-[\\w@.-]+")

    /**
     * Reads an OpenSSH public key line, "<type> <base64> [comment]", or a bare "<base64> [comment]".
     * The type given in the line must be the one written in the key blob.
     */
    @JvmStatic
    fun load(text: String): PublicKeyData {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) throw PublicKeyParseException("Public key is empty")
        val parts = trimmed.split(WHITESPACE, limit = 2)
        // The first word counts as a type only when more text follows and it looks like a key
        // type. Otherwise it is the key itself.
        val typed = parts.size > 1 && KEY_TYPE.matches(parts[0])
        val keyAndComment = if (typed) parts[1].split(WHITESPACE, limit = 2) else parts
        val data = PublicKeyData(keyAndComment[0], keyAndComment.getOrNull(1))
        // A typed line must name the same type as the blob, e.g. "ssh-rsa" before an Ed25519 blob
        // is rejected.
        if (typed && data.type != parts[0]) {
            throw PublicKeyParseException("Key type ${parts[0]} does not match the key data (${data.type})")
        }
        return data
    }
}
