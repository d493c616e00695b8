// Stand-in for the MPS collections backport LinkedList: only the members this project calls.
package jetbrains.mps.internal.collections.runtime.backports

class LinkedList<E> : java.util.LinkedList<E>()
