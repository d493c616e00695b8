/*
 * Keeps a bounded in-memory record of untrusted redirect URIs, keyed by service ID and URI. A
 * read-write lock lets lookups run concurrently while add and remove get exclusive access.
 */
package jetbrains.jetpass.userManagement.persistence

import java.util.concurrent.locks.ReentrantReadWriteLock

import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlin.concurrent.read
import kotlin.concurrent.write

class UntrustedRedirectURIManager  {

  private val lock = ReentrantReadWriteLock()
  /**
   * LinkedHashMap keeps insertion order, so iterating its keys from the start reaches the oldest
   * entries first.
   */
  private val uris = LinkedHashMap<Key, UntrustedRedirectURI>()

  fun getAll(service: XdService) : List<UntrustedRedirectURI> {
    lock.read {
      val serviceID = service.uuid
      return uris
        .asSequence()
        .filter { it.key.serviceID == serviceID }
        .map { it.value }
        .toList()
    }
  }

  fun add(serviceId: String, untrustedRedirectURI: UntrustedRedirectURI) {
    lock.write {
      // evict the oldest entries to keep the map below MAX_SIZE
      var size = uris.size
      if (size >= MAX_SIZE) {
        val iterator = uris.keys.iterator()
        // With 100 entries, one entry is removed, leaving 99, and the put below brings the count
        // back to 100.
        while (iterator.hasNext() && size >= MAX_SIZE) {
          iterator.next()
          iterator.remove()
          size--
        }
      }
      // A null redirect URI is stored under the empty string. Re-adding an existing key replaces
      // the value but keeps its place in eviction order.
      uris[Key(serviceId, untrustedRedirectURI.redirectURI ?: "")] = untrustedRedirectURI
    }
  }

  fun remove(serviceId: String, redirectUri: String) {
    lock.write {
      uris.remove(Key(serviceId, redirectUri))
    }
  }

  private data class Key(val serviceID: String, private val uri: String)

  companion object {
    private const val MAX_SIZE = 100
  }

}
