/*
 * Builds the media URL for a school's logo and downloads it as a bitmap. The path template is
 * added to the formatted media base URL from AppMts, then {schoolId} is replaced with the school
 * id and {portalId} with the current portal id. For school 42 on portal 7, the path is base +
 * "logo/42/school/7/".
 */
package com.quavazo.mynews360.mtslogic;

import android.graphics.Bitmap;

import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.ImageType;

public class SchoolLogo extends Image {

    private static final String SCHOOL_LOGO_PATH = "logo/{schoolId}/school/{portalId}/";

    private static String getSchoolBitmapPath(long schoolId) {

        String result = AppMts.getUrlMediaFormatted() + SCHOOL_LOGO_PATH;
        result = result.replace("{schoolId}", Long.toString(schoolId));
        result = result.replace("{portalId}", Long.toString(AppMts.getPortalId()));

        return result;
    }

    public static Bitmap downloadBitmap(long schoolId, Dimensions boundingBox) {

        // The school id is the image key, and the image is fetched as the team-logo type at
        // THUMB_10 size with disc-checking download options.
        Bitmap bm = download360Bitmap(String.valueOf(schoolId), ImageSize.THUMB_10, ImageType.TEAM_LOGO, boundingBox, getSchoolBitmapPath(schoolId), false, DownloadOptions.checkDisc());
        if (bm == null) bm = null;

        return bm;
    }
}
