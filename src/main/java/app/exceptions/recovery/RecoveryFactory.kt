package app.exceptions.recovery

/**
 * Hands out the recovery function of an exception class.
 */
internal interface RecoveryFactory {
    /**
     * Both implementations cache, so repeated calls for one class return the same function.
     */
    fun create(exceptionClass: Class<*>): (Throwable) -> Throwable?
}
