/*
 * Draws translucent link hotspots over a zoomable e-edition page image. After the base image is
 * drawn, onDraw converts each entry of pageLinks into view coordinates through getRectangle and
 * paints it, and a null list draws nothing.
 */
package com.quavazo.mynews360.logic

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.api.Link

class EEditionPageImageView(con: Context, attr: AttributeSet) : SubsamplingScaleImageView(con, attr) {

    /**
     * Scratch objects reused on every draw; each getRectangle call overwrites the four corner
     * points.
     */
    private val paint = Paint()
    private val sTopLeftCorner = PointF()
    private val vTopLeftCorner = PointF()
    private val sBottomRightCorner = PointF()
    private val vBottomRightCorner = PointF()

    var pageLinks: List<Link>? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Source dimensions and the source-to-view mapping are only valid once the image is ready.
        if(!isReady) return

        val linksNonNull: List<Link> = pageLinks ?: emptyList()
        for (link in linksNonNull) {
            paint.color = link.getColor()
            // Set after the colour, because assigning a colour also replaces the paint's alpha.
            paint.alpha = 70
            paint.isAntiAlias = true
            val rect = getRectangle(link)
            canvas.drawRect(rect, paint)
        }
    }

    fun getRectangle(link: Link): RectF {
        // The hotspot rectangle coordinates need to be multiplied with this factor in order to have the same relative size with the image
        val factor = (sWidth / 1080F) * MyNewsApp.getEeditionDPI()
        // Link units are scaled by sWidth/1080 times the DPI value; for example, sWidth 2160 and
        // DPI 1.5 give a factor of 3.
        val height = link.height * factor
        val width = link.width * factor
        val x = link.x * factor
        // Link y counts up from the page bottom, so it is flipped: with sHeight 3000, scaled y 100
        // and height 50, the top edge lands at 2850.
        val y = sHeight - (link.y * factor) - height

        sTopLeftCorner[x] = y
        sBottomRightCorner[x + width] = y + height
        sourceToViewCoord(sTopLeftCorner, vTopLeftCorner)
        sourceToViewCoord(sBottomRightCorner, vBottomRightCorner)

        return RectF(vTopLeftCorner.x, vTopLeftCorner.y, vBottomRightCorner.x,
            vBottomRightCorner.y)
    }
}
