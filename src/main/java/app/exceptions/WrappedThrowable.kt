package app.exceptions

/**
 * An exception that re-creates itself. recoverException calls [recreate] instead of building a new
 * instance through a constructor.
 */
interface WrappedThrowable {
    /**
     * The tests show that a result of another class, or a throw, gives null.
     */
    fun recreate(): Throwable?
}
