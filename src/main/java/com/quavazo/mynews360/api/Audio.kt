/*
 * Downloads the raw audio bytes for one story from the MyNews API, sending the story id and this
 * device's id.
 */
package com.quavazo.mynews360.api

import com.quavazo.mynews360.logic.ApiMyNews
import com.quavazo.mynews360.logic.Device

object Audio {
    private const val AUDIO_URL = "publication/audio/get/"

    fun download(storyId: String): ByteArray {
        val api = ApiMyNews(AUDIO_URL, true)
        api.addParam("story_id", storyId)
        api.addParam("device_id", Device.getDeviceId())
        return api.download()
    }
}
