// Stand-in for the MPS closure runtime wrappers: only the members this project calls.
package jetbrains.mps.baseLanguage.closures.runtime

object Wrappers {
    class _int(var value: Int)
}
