/*
 * Routes reads and writes through subclass hooks, marking the source dirty before every write;
 * both flags are volatile so other threads see updates. Closing flushes, then sets the closed
 * flag.
 */
package common.dataSources

import java.nio.ByteBuffer

abstract class AbstractDataSource : IDataSource {

    @Volatile
    protected var __IsClosed = false

    @Volatile
    protected var __IsDirty = false

    protected abstract fun WriteInternal(srcBuffer: ByteBuffer, offset: Long): Int

    protected abstract fun ReadInternal(dstBuffer: ByteBuffer, offset: Long): Int

    final override fun Write(srcBuffer: ByteBuffer, offset: Long): Int {
        __IsDirty = true
        return WriteInternal(srcBuffer, offset)
    }

    final override fun Read(dstBuffer: ByteBuffer, offset: Long): Int {
        return ReadInternal(dstBuffer, offset)
    }

    final override val IsClosed: Boolean
        get() = __IsClosed

    override fun Flush() { }

    /**
     * Flush runs before the flag is set, so an overriding Flush still sees the source open.
     */
    override fun close() {
        Flush()
        __IsClosed = true
    }
}
