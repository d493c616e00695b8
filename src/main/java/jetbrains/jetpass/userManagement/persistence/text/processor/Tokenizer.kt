/*
 * Splits text into a lazy sequence of tokens; the two shared instances differ only in delimiters,
 * the login one also splitting on hyphens and dots.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

interface Tokenizer {
  fun tokenize(original: String): Sequence<String>

  companion object {
    val SPACE_TOKENIZER: Tokenizer = object : Tokenizer {
      override fun tokenize(original: String): Sequence<String> =
        original.splitToSequence(' ', '\t', '\n', '\r')
    }
    val LOGIN_TOKENIZER: Tokenizer = object : Tokenizer {
      override fun tokenize(original: String): Sequence<String> =
        original.splitToSequence(' ', '\t', '\n', '\r', '-', '.')
    }
  }
}
