package com.quavazo.mynews360.logic

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Glide transformation that keeps the top-left region, scaling up first when the image is too
 * small.
 */
class TopCrop : BitmapTransformation() {
    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,//the original bitmap
        outWidth: Int,      //the width that the final bitmap should be
        outHeight: Int      //the height that the final bitmap should be
    ): Bitmap {
        var working = toTransform
            //if we need to change the bitmap size
        if (working.width != outWidth || working.height != outHeight) {
            //scale up first if the image is too small to cover the target
            if (working.width < outWidth || working.height < outHeight) {
                // Example: 100x50 into 200x200 gives max(2.0, 4.0) = 4, so the image becomes
                // 400x200. Rounding up with ceil keeps both sides at or above the target.
                val scale = maxOf(outWidth.toDouble() / working.width, outHeight.toDouble() / working.height)
                working = Bitmap.createScaledBitmap(
                    working,
                    Math.ceil(working.width * scale).toInt(),
                    Math.ceil(working.height * scale).toInt(),
                    true
                )
            }
            // Starts at (0,0), so the top edge is kept. The bitmap must be at least outWidth by
            // outHeight here.
            working = Bitmap.createBitmap(working, 0, 0, outWidth, outHeight)   //send back the crop that the caller wants
        }
        return working //give them back what they asked for
    }

    override fun equals(other: Any?): Boolean {
        // equals, hashCode and ID_BYTES must agree so Glide's caches treat every TopCrop as the
        // same key.
        return other is TopCrop // all instances of this class are the same
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        //update the message digest with the id as bytes
        messageDigest.update(ID_BYTES)
    }

    override fun hashCode(): Int {
        return -2049395821//all instances of this class have the same hash code
    }

    companion object {
        private const val ID = "com.quavazo.mynews360.logic.GlideTransformations.TopCrop"

        //converted ID string to bytes so it doesn't need to be converted over and over
        private val ID_BYTES = ID.toByteArray(charset("UTF-8"))
    }
}
