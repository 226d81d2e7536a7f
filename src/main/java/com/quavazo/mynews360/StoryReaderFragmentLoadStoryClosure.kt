/*
 * Adapts a fragment into a suspend function value that calls its loadStory when invoked and
 * ignores the scope.
 */
package com.quavazo.mynews360

import kotlinx.coroutines.CoroutineScope

internal class StoryReaderFragmentLoadStoryClosure(private val fragment: StoryReaderFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.loadStory()
    }
}
