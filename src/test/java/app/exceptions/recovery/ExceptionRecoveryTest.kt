/*
 * Checks recoverException against exception classes with different constructor shapes and against
 * WrappedThrowable. A recovered exception is expected to be a new instance of the same class whose
 * cause is the original, keeping the message where a constructor can take it. Classes it cannot
 * rebuild are expected to give null.
 */
package app.exceptions.recovery

import app.exceptions.WrappedThrowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ExceptionRecoveryTest {
    /**
     * Each nested class has one constructor shape: cause only, message only, none, an Int kept as
     * a property, or an Int not kept.
     */
    class OnlyCause(cause: Throwable) : Exception(cause)
    class OnlyMessage(message: String?) : Exception(message)
    class NoArguments : Exception()
    class WithField(val code: Int) : Exception("code $code")
    class OnlyNumber(code: Int) : Exception("code $code")

    class Wrapped(private val recreation: () -> Throwable?) : Exception(), WrappedThrowable {
        override fun recreate(): Throwable? = recreation()
    }

    @Test
    fun recoversANewInstanceWithTheOriginalAsCause() {
        val original = IllegalStateException("broken", RuntimeException("root"))

        val recovered = recoverException(original)!!

        assertNotSame(original, recovered)
        assertSame(IllegalStateException::class.java, recovered.javaClass)
        assertEquals("broken", recovered.message)
        // The cause is the original itself, not its root cause.
        assertSame(original, recovered.cause)
    }

    @Test
    fun rebuildsThroughTheOnlyPublicConstructor() {
        val cause = RuntimeException("root")
        val onlyCause = OnlyCause(cause)
        val fromCause = recoverException(onlyCause)!!
        assertSame(onlyCause, fromCause.cause)
        // Exception(cause) sets the message to cause.toString(), so rebuilding with the original
        // as cause gives the message onlyCause.toString().
        assertEquals(onlyCause.toString(), fromCause.message)

        val onlyMessage = OnlyMessage("broken")
        val fromMessage = recoverException(onlyMessage)!!
        assertEquals("broken", fromMessage.message)
        assertSame(onlyMessage, fromMessage.cause)

        val noArguments = NoArguments()
        val fromNothing = recoverException(noArguments)!!
        assertNull(fromNothing.message)
        assertSame(noArguments, fromNothing.cause)
    }

    @Test
    fun givesNullForAnOwnFieldOrNoUsableConstructor() {
        assertNull(recoverException(WithField(1)))
        // Neither class takes a message or a cause, so both are expected to give null.
        assertNull(recoverException(OnlyNumber(1)))
    }

    @Test
    fun wrappedThrowableGivesWhatRecreateReturnsOfItsOwnClass() {
        val recreated = Wrapped { null }
        // A recreate result of the same class comes back as it is, not rebuilt.
        assertSame(recreated, recoverException(Wrapped { recreated }))
        assertNull(recoverException(Wrapped { throw IllegalStateException("cannot") }))
        // A recreate result of another class is expected to give null, even though it is not null.
        val other: Wrapped? = recoverException(Wrapped { IllegalArgumentException() })
        assertNull(other)
    }
}
