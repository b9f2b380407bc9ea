package unnamed

import kotlin.Result
import kotlin.coroutines.Continuation

/**
 * Direct dispatch needs a DispatchedContinuation and the same cancellability in the requested mode
 * and this task's resumeMode. Mode 4 and any mismatch resume in place instead.
 */
internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val delegate = delegate
    // mode 4 resumes undispatched
    val undispatched = mode == 4
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode() == resumeMode.isCancellableMode()) {
        // dispatch directly using this instance's Runnable implementation
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeededFor(context)) {
            dispatcher.dispatchTask(context, this)
        } else {
            dispatchInEventLoop()
        }
    } else {
        resumeWithResult(delegate, undispatched)
    }
}

// mode 2 is the reusable one of the cancellable modes
internal fun Int.isReusableMode(): Boolean = this == 2
/**
 * Modes 1 and 2 are the cancellable ones.
 */
internal fun Int.isCancellableMode(): Boolean = this == 1 || this == 2

@PublishedApi
internal fun <T> DispatchedTask<T>.resumeWithResult(delegate: Continuation<T>, undispatched: Boolean) {
    val state = takeState()
    val exception = getExceptionalResult(state)
    val result: Result<T> = if (exception != null) Result.failure(exception) else Result.success(getSuccessfulResult(state))
    if (undispatched) {
        val delegate = delegate as DispatchedContinuation<T>
        val continuation = delegate.continuation
        val context = continuation.context
        val oldValue = updateThreadContext(context, delegate.countOrElement)
        val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
            continuation.updateUndispatchedCompletion(context, oldValue)
        } else {
            null
        }
        try {
            delegate.continuation.resumeWith(result)
        } finally {
            // The thread context is restored only when no undispatched completion took it over, or
            // when that completion reports it should be cleared now.
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        delegate.resumeWith(result)
    }
}

private fun <T> DispatchedTask<T>.dispatchInEventLoop() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    if (eventLoop.isUnconfinedLoopActive) {
        eventLoop.dispatchUnconfined(this)
    } else {
        // Marks the unconfined loop active, so resumes nested in the call below take the
        // dispatchUnconfined branch and queue. The finally releases the count even on failure.
        eventLoop.incrementUseCount(unconfined = true)
        try {
            resumeWithResult(delegate, undispatched = true)
            // Drains the tasks queued by those nested resumes.
            while (eventLoop.processUnconfinedEvent()) { /* stop when queue is empty */ }
        } catch (e: Throwable) {
            handleFatalException(e, null)
        } finally {
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}
