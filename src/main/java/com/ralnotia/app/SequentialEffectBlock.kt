/*
 * Holds a suspending block so it can be run later by calling the object.
 */
package com.ralnotia.app

internal class SequentialEffectBlock(private val block: suspend () -> Unit) {
    suspend operator fun invoke() = block()
}
