/*
 * Suspends for 500 milliseconds without blocking a thread, then returns.
 */
package ralmeLor

import kotlinx.coroutines.delay

suspend fun manualLoadResponse() {
    delay(500)
}
