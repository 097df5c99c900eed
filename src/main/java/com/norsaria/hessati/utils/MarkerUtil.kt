/*
 * Produces marker bitmaps for map screens. Avatar markers load the picture through Glide, cropped
 * round at 48dp. When the picture arrives or fails, drawPin puts it into a pin and onReady is
 * called later, on Glide's delivery. Point markers are drawn at once, and onReady runs before
 * createPointMarker returns. Sizes are dp converted to pixels, so every marker scales with screen
 * density.
 */
package com.norsaria.hessati.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.norsaria.hessati.R

/**
 * Map marker of the signed-in user: the picture at imageUrl in a round pin of the primary colour.
 * onReady gets the bitmap once the picture is loaded (or the placeholder when it cannot be).
 */
fun Activity.createCustomMarker(imageUrl: String, onReady: (Bitmap) -> Unit) =
    createAvatarMarker(this, imageUrl, R.color.colorPrimary, onReady)

@JvmName("createCustomMarkerFor")
fun createCustomMarker(activity: Activity, imageUrl: String, onReady: (Bitmap) -> Unit) =
    activity.createCustomMarker(imageUrl, onReady)

/**
 * Marker of another person on the map (a teacher for a student, a student for a teacher): the
 * same pin in the accent colour.
 */
fun Activity.createTeacherMarker(imageUrl: String, onReady: (Bitmap) -> Unit) =
    createAvatarMarker(this, imageUrl, R.color.colorAccent, onReady)

@JvmName("createTeacherMarkerFor")
fun createTeacherMarker(activity: Activity, imageUrl: String, onReady: (Bitmap) -> Unit) =
    activity.createTeacherMarker(imageUrl, onReady)

/**
 * A small dot in the primary colour with a white ring, for a place without a picture.
 */
fun createPointMarker(activity: Activity, onReady: (Bitmap) -> Unit) {
    val size = activity.convertDpToPx(20)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    // A full white circle is drawn first, then a primary circle 3dp smaller on top, which leaves a
    // 3dp white ring. At density 2 the bitmap is 40px, with radii 20 and 14.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = ContextCompat.getColor(activity, R.color.colorPrimary)
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - activity.convertDpToPx(3), paint)
    onReady(bitmap)
}

private fun createAvatarMarker(activity: Activity, imageUrl: String, colorRes: Int, onReady: (Bitmap) -> Unit) {
    val size = activity.convertDpToPx(48)
    // circleCrop rounds the picture before drawPin sees it. If the URL fails to load, error
    // supplies the placeholder instead.
    Glide.with(activity).asBitmap().load(imageUrl).circleCrop().error(R.drawable.placeholder)
        .into(object : CustomTarget<Bitmap>(size, size) {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                onReady(activity.drawPin(BitmapDrawable(activity.resources, resource), colorRes))
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                // errorDrawable may be null; drawPin then draws the pin without a picture.
                onReady(activity.drawPin(errorDrawable, colorRes))
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // the pin is a copy, nothing of Glide's is kept
            }
        })
}

// A round pin of the given colour with a tip at the bottom and the picture inside the circle.
private fun Context.drawPin(picture: Drawable?, colorRes: Int): Bitmap {
    val diameter = convertDpToPx(52)
    val ring = convertDpToPx(3)
    val tip = convertDpToPx(10)
    // The bitmap is taller than it is wide by the tip, which hangs below the circle.
    val bitmap = Bitmap.createBitmap(diameter, diameter + tip, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val radius = diameter / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(this@drawPin, colorRes) }
    canvas.drawPath(Path().apply {
        // At density 1 the diameter is 52 and the tip 10, so the triangle spans x 16 to 36 at y 37
        // and points to (26, 62). The circle, drawn after it, hides the upper part and leaves only
        // the tip showing below y 52.
        moveTo(radius - tip, diameter - tip * 1.5f)
        lineTo(radius + tip, diameter - tip * 1.5f)
        lineTo(radius, (diameter + tip).toFloat())
        close()
    }, paint)
    canvas.drawCircle(radius, radius, radius, paint)
    paint.color = Color.WHITE
    // The white disc inside leaves a ring of the pin colour, ring pixels wide.
    canvas.drawCircle(radius, radius, radius - ring, paint)
    if (picture != null) {
        canvas.save()
        // Clipping to the white disc keeps square pictures inside the circle, and save/restore
        // removes the clip afterwards.
        canvas.clipPath(Path().apply { addCircle(radius, radius, radius - ring, Path.Direction.CW) })
        picture.setBounds(ring, ring, diameter - ring, diameter - ring)
        picture.draw(canvas)
        canvas.restore()
    }
    return bitmap
}
