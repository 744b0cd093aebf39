package app.exceptions.recovery

import java.util.WeakHashMap

/**
 * Builds each class's recovery once and keeps it in a WeakHashMap under a lock.
 */
internal object FallbackRecoveryFactory : RecoveryFactory {
    private val recoveries = WeakHashMap<Class<*>, (Throwable) -> Throwable?>()

    /**
     * WeakHashMap is not thread-safe, so both reads and writes stay inside this lock, and
     * recoveryFor runs at most once per live class.
     */
    override fun create(exceptionClass: Class<*>): (Throwable) -> Throwable? =
        synchronized(recoveries) {
            recoveries.getOrPut(exceptionClass) { recoveryFor(exceptionClass) }
        }
}
