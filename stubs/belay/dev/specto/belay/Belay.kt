/*
 * Stand-in for the dev.specto.belay expectation library, which no registry serves. It holds only
 * the members that the plugin calls, written from those callers.
 */
package dev.specto.belay

open class ExpectationException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

/** Wraps an exception thrown inside a block run with `catchExceptions = true`. */
class CaughtExpectationException(cause: Exception) : ExpectationException(cause.message, cause)

/** A handler that is told of each failed expectation and lets the block go on. */
open class ContinueExpectationHandler {
    open fun handleFail(exception: ExpectationException) {}
}

/** The handler that ends the block at its first failed expectation. */
object Return

/** Ends a block after its failure has been handed to the global handler. */
private class ExitException : Exception()

class Expect {
    var onGlobalFail: ContinueExpectationHandler = ContinueExpectationHandler()

    operator fun invoke(
        handler: Return,
        catchExceptions: Boolean = false,
        block: ExitExpectationReceiver<Unit>.() -> Unit,
    ) {
        try {
            ExitExpectationReceiver<Unit>(this).block()
        } catch (exit: ExitException) {
            // The failure was handled; the Return handler ends the block here.
        } catch (exception: Exception) {
            if (!catchExceptions || exception is ExpectationException) throw exception
            onGlobalFail.handleFail(CaughtExpectationException(exception))
        }
    }
}

class ExitExpectationReceiver<T>(private val expect: Expect) {
    fun fail(message: String): Nothing {
        expect.onGlobalFail.handleFail(ExpectationException(message))
        throw ExitException()
    }
}

fun <T : Any> ExitExpectationReceiver<*>.isNotNull(value: T?, message: String): T = value ?: fail(message)

fun ExitExpectationReceiver<*>.isTrue(condition: Boolean, message: String) {
    if (!condition) fail(message)
}
