package io.gallero.core

/**
 * Owns one native instance: created through [ctor] on first use, released through [dtor] by
 * [dispose] or when this object is collected.
 */
abstract class SelfDisposable {

    private var nativeImplPtr: Long = 0

    /** Creates a native instance and returns its handle. */
    protected abstract fun ctor(): Long

    /** Releases the native instance of the given handle. */
    protected abstract fun dtor(nativeImplPtr: Long)

    /** Runs [block] with the handle of the native instance, creating the instance when there is none. */
    @Synchronized
    protected fun <T> runDisposing(block: (Long) -> T): T {
        if (nativeImplPtr == 0L) {
            nativeImplPtr = ctor()
        }
        return block(nativeImplPtr)
    }

    /** Releases the native instance; the next [runDisposing] creates a fresh one. */
    @Synchronized
    fun dispose() {
        if (nativeImplPtr != 0L) {
            dtor(nativeImplPtr)
            nativeImplPtr = 0
        }
    }

    protected fun finalize() {
        dispose()
    }
}
