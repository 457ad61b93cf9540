/*
 * Exposes Dispatchers.IO as the context used for blocking coroutine work.
 */
package coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

@get:JvmName("IOContext")
val IOContext: CoroutineContext = Dispatchers.IO

fun getIOContext(): CoroutineContext = IOContext
