package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientStoreSession

/**
 * Runs the block in a session on the store of SpringStoreContainer and returns its result. The
 * session is committed when the block returns and aborted when the block or the commit throws.
 * Inside a session of this thread the block joins that session, which its owner ends.
 */
fun <T> legacyTransactional(readonly: Boolean = false, block: (TransientStoreSession) -> T): T {
    val store = SpringStoreContainer.store
    // A joined session is neither committed nor aborted here; an exception from the block goes to
    // the owner of the outer session.
    store.threadSession?.let { return block(it) }

    val session = store.beginSession(readonly)
    try {
        val result = block(session)
        session.commit()
        return result
    } catch (e: Throwable) {
        // A failed commit may have closed the session already, so abort only while it is open.
        if (session.isOpened) {
            session.abort()
        }
        throw e
    }
}
