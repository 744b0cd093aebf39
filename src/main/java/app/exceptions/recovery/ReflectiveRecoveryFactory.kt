package app.exceptions.recovery

/**
 * Builds each class's recovery once and keeps it in a ClassValue, which older Android versions
 * lack.
 */
internal object ReflectiveRecoveryFactory : RecoveryFactory {
    /**
     * ClassValue may run computeValue twice in a race but keeps a single result per class, with no
     * lock.
     */
    private val recoveries = object : ClassValue<(Throwable) -> Throwable?>() {
        override fun computeValue(type: Class<*>): (Throwable) -> Throwable? = recoveryFor(type)
    }

    override fun create(exceptionClass: Class<*>): (Throwable) -> Throwable? =
        recoveries.get(exceptionClass)
}
