/*
 * Acts as a Glide target that receives a downloaded image file and gives it to the page view as a
 * file URI, so the subsampling view decodes the image itself. If loading fails, it hides the page
 * and its spinner and shows a page-not-available image instead. Clearing the resource leaves the
 * view unchanged.
 */
package com.quavazo.mynews360

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.quavazo.mynews360.logic.EEditionPageImageView

import java.io.File

class SubsamplingScaleImageViewTarget(view: EEditionPageImageView) :
    CustomViewTarget<EEditionPageImageView, File>(view) {
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        view.setImage(ImageSource.uri(Uri.fromFile(resource)))
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        view.visibility = View.GONE
        (view.parent as FrameLayout).findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        (view.parent as FrameLayout).findViewById<ImageView>(R.id.pageNotAvailable).visibility = View.VISIBLE
    }

    override fun onResourceCleared(placeholder: Drawable?) {}
}
