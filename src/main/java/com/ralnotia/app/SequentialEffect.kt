/*
 * Suspending function object that just runs the wrapped block when invoked.
 */
package com.ralnotia.app

internal class SequentialEffect(
    private val block: suspend () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        block()
    }
}
