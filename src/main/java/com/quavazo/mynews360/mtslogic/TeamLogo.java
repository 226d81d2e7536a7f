/*
 * Builds the media URL for a team's logo and downloads it as a bitmap. The path is the media base
 * URL plus "logo/{teamId}/{portalId}/", so team 15 on portal 7 gives base + "logo/15/7/". The
 * portal id is read from AppMts on every call.
 */
package com.quavazo.mynews360.mtslogic;

import android.graphics.Bitmap;

import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.ImageType;

public class TeamLogo extends Image {

    private static final String MTS_LOGO_PATH = "logo/{teamId}/{portalId}/";

    private static String getBitmapPath(long teamId) {

        String result = AppMts.getUrlMediaFormatted() + MTS_LOGO_PATH;
        result = result.replace("{teamId}", Long.toString(teamId));
        result = result.replace("{portalId}", Long.toString(AppMts.getPortalId()));

        return result;
    }
    public static Bitmap downloadBitmap(long teamId, Dimensions boundingBox) {

        // The team id is the image key, and the logo is fetched at THUMB_10 size with
        // disc-checking download options.
        Bitmap bm = download360Bitmap(String.valueOf(teamId), ImageSize.THUMB_10, ImageType.TEAM_LOGO, boundingBox, getBitmapPath(teamId), false, DownloadOptions.checkDisc());
        if (bm==null) bm = null;

        return bm;
    }
}
