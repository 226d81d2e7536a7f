/*
 * Refreshes the home screen as a coroutine body. Unless weatherOnly is set, it downloads rundates
 * for each publication and checks whether any publication's id plus latest rundate is missing from
 * the builder's _rundates. On the main thread it then either only updates the weather fragment, or
 * rebuilds the blocks and records the latest rundates.
 */
package com.quavazo.mynews360.logic

import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.WeatherBlock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HomeScreenBuilderUpdateHomeScreenClosure(
    private val weatherOnly: Boolean,
    private val builder: HomeScreenBuilder
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var foundNewRundate = false
        // weatherOnly leaves the list null, so the loop is skipped, foundNewRundate stays false
        // and only the weather path runs.
        val publications = if(weatherOnly)
            null
        else
            MyNewsApp.getPublisher(true).publications
        for(pub in publications ?: emptyList()) {
            pub.downloadRundates()
            var localDate = false
            for (s in builder._rundates) {
                if (s == pub.id + pub.latestRundate) {
                    localDate = true
                    break
                }
            }
            if (!localDate) {
                foundNewRundate = true
            }
        }

        // Update weather only if there are no new rundates
        withContext(Dispatchers.Main) {
            if (!foundNewRundate) {
                val weatherBlock = builder._context.supportFragmentManager.findFragmentByTag("weatherBlock") as WeatherBlock?
                weatherBlock?.updateWeather()
            } else {
                // Blocks are laid out before the new keys are added, and those keys come from
                // latestPublications rather than the list checked above.
                builder.layoutBlocks()

                //Update rundates
                val allPublications = MyNewsApp.getPublisher(true).latestPublications
                for (p in allPublications ?: emptyList()) {
                    builder._rundates.add(p.id + p.latestRundate)
                }
            }
        }
    }
}
