package com.quavazo.mynews360.mtslogic;

import android.graphics.Bitmap;

/**
 * Receives the result of a logo download. ImageHandler calls exactly one of these two methods, on
 * the UI thread.
 */
public interface ITeamLogoDownloader {

    void onSuccess(Bitmap response);

    void onError();
}
