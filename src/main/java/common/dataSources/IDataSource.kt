/*
 * A closable data source that reads and writes byte buffers at offsets.
 */
package common.dataSources

import java.nio.ByteBuffer

interface IDataSource : AutoCloseable {
    val IsClosed: Boolean

    fun Write(srcBuffer: ByteBuffer, offset: Long): Int
    fun Read(dstBuffer: ByteBuffer, offset: Long): Int
    fun Flush()
}
