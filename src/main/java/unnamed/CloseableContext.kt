/*
 * Makes a coroutine dispatcher that is also Closeable, so it can be released after use; its Key
 * lets a context lookup return the dispatcher only when it is a CloseableContext, otherwise null.
 */
package unnamed

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.AbstractCoroutineContextKey

public abstract class CloseableContext : CoroutineDispatcher(), Closeable {

    /**
     * Key for [CloseableContext].
     */
    @OptIn(ExperimentalStdlibApi::class)
    public companion object Key : AbstractCoroutineContextKey<CoroutineDispatcher, CloseableContext>(CoroutineDispatcher, { it as? CloseableContext })
}
