/*
 * A recovery function that always returns null, used when no constructor fits.
 */
package app.exceptions.recovery

internal object NullRecoveryFunction : (Throwable) -> Throwable? {
    override fun invoke(throwable: Throwable): Nothing? = null
}
