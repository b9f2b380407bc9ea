package unnamed

import java.io.Closeable
import kotlinx.coroutines.CoroutineDispatcher as ContextElement
import kotlin.coroutines.AbstractCoroutineContextKey

public abstract class CloseableContext : ContextElement(), Closeable {

    /**
     * Key for [CloseableContext].
     */
    @OptIn(ExperimentalStdlibApi::class)
    public companion object Key : AbstractCoroutineContextKey<ContextElement, CloseableContext>(ContextElement, { it as? CloseableContext })
}
