/*
 * Stretches a bitmap onto four geographic corners. On each draw the corners are projected to
 * pixels, the image is skipped when their screen bounding box lies wholly off the canvas, and
 * otherwise a perspective matrix maps the bitmap's own corners onto them.
 */
package com.r9.fieldmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Draws a (potentially rotated) image quad onto the map via setPolyToPoly.
 * Skipped when the quad is fully off-screen.
 */
class ImageOverlay(
    private val bitmap: Bitmap,
    private val tl: GeoPoint,
    private val tr: GeoPoint,
    private val br: GeoPoint,
    private val bl: GeoPoint
) : Overlay() {

    /**
     * Copied into the paint at the start of every draw, so a change shows on the next redraw; 0 is
     * invisible and 255 is opaque.
     */
    var alphaInt: Int = 255
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val matrix = Matrix()
    /**
     * Same corner order as dst (top-left, top-right, bottom-right, bottom-left), which pairs each
     * bitmap corner with its point.
     */
    private val src = floatArrayOf(
        0f, 0f,
        bitmap.width.toFloat(), 0f,
        bitmap.width.toFloat(), bitmap.height.toFloat(),
        0f, bitmap.height.toFloat()
    )
    private val dst = FloatArray(8)
    private val pt = Point()

    override fun draw(canvas: Canvas, projection: Projection) {
        paint.alpha = alphaInt
        projection.toPixels(tl, pt); dst[0] = pt.x.toFloat(); dst[1] = pt.y.toFloat()
        projection.toPixels(tr, pt); dst[2] = pt.x.toFloat(); dst[3] = pt.y.toFloat()
        projection.toPixels(br, pt); dst[4] = pt.x.toFloat(); dst[5] = pt.y.toFloat()
        projection.toPixels(bl, pt); dst[6] = pt.x.toFloat(); dst[7] = pt.y.toFloat()

        var minX = dst[0]; var maxX = dst[0]; var minY = dst[1]; var maxY = dst[1]
        for (i in 1..3) {
            minX = minOf(minX, dst[i * 2]); maxX = maxOf(maxX, dst[i * 2])
            minY = minOf(minY, dst[i * 2 + 1]); maxY = maxOf(maxY, dst[i * 2 + 1])
        }
        if (maxX < 0f || maxY < 0f || minX > canvas.width || minY > canvas.height) return

        // When no matrix can be computed from the four point pairs, nothing is drawn.
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 4)) return
        canvas.drawBitmap(bitmap, matrix, paint)
    }
}
