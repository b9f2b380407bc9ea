package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.internal.UndeliveredElementException

internal fun <E> (Function1<E, Unit>).wrapUndelivered(element: E, context: CoroutineContext): Function1<Throwable, Unit> =
    { cause -> callUndelivered(element, context) }

internal fun <E> (Function1<E, Unit>).callUndelivered(element: E, context: CoroutineContext) {
    val ex = invokeUndelivered(element, null)
    // A handler failure goes to the context's unhandled-exception path instead of being thrown to
    // the caller.
    if (ex != null) CoroutineErrors.reportUnhandled(context, ex)
}

internal fun <E> (Function1<E, Unit>).invokeUndelivered(element: E, ex: UndeliveredElementException? = null): UndeliveredElementException? {
    try {
        invoke(element)
    } catch (e: Throwable) {
        // A new exception starts the chain, or replaces one whose cause is this same throwable;
        // later failures become suppressed.
        if (ex == null || ex.cause === e) {
            return UndeliveredElementException("Exception in undelivered element handler for $element", e)
        }
        ex.addSuppressed(e)
    }
    return ex
}
