/*
 * Forwards read, close and timeout straight to the wrapped delegate, so a subclass overrides only
 * the calls it wants to change.
 */
package unnamed

import okio.Buffer
import okio.Source
import okio.Timeout

abstract class ForwardingSource(
  @get:JvmName("delegate") val delegate: Source
) : Source {
  /**
   * Level ERROR makes any Kotlin use a compile error, and the leading dash in the JVM getter name
   * keeps Java source from calling it.
   */
  @Deprecated(
      message = "moved to val",
      replaceWith = ReplaceWith(expression = "delegate"),
      level = DeprecationLevel.ERROR)
  @get:JvmName("-deprecated_delegate")
  public val _deprecated_delegate: Source
      get() = delegate

  override fun read(sink: Buffer, byteCount: Long): Long {
    return delegate.read(sink, byteCount)
  }

  override fun close() {
    delegate.close()
  }

  override fun timeout(): Timeout {
    return delegate.timeout()
  }

  override fun toString(): String {
    return javaClass.simpleName + "(" + delegate + ")"
  }
}
