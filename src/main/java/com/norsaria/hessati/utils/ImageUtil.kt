/*
 * Extension functions that load an image into an ImageView through Glide, differing in scaling
 * transform, disk cache strategy and placeholder handling. Each URL loader does nothing when the
 * URL is null or empty, so the view keeps what it showed before. Otherwise it builds high-priority
 * RequestOptions, may add placeholder and error images when the caller passes something other than
 * the -1 default, and starts a request targeted at the view. The plain functions at the end pass
 * only default arguments, so they never set a placeholder.
 */
package com.norsaria.hessati.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget
import com.norsaria.hessati.App
import com.norsaria.hessati.R

/**
 * Center-crops to fill the view and caches both source and transformed images (ALL). Any
 * placeholderAndError other than -1 turns on the fixed loading_photo drawable; the id passed in is
 * not itself used.
 */
fun ImageView.loadImage(
    url: String?,
    placeholderAndError: Int = -1
) {
    if (url != null && url.isNotEmpty()) {
        val options = RequestOptions()
            .centerCrop()
            .diskCacheStrategy(
                DiskCacheStrategy.ALL
            )
            .priority(Priority.HIGH)
        if (placeholderAndError != -1) {
            options.placeholder(R.drawable.loading_photo)
            options.error(R.drawable.loading_photo)
        }
        // The thumbnail request shows loading_photo while the full image loads, and Glide.with
        // ties the request to the view context's lifecycle.
        Glide.with(this.context)
            .load(url)
            .thumbnail(Glide.with(this.context).load(getResources().getDrawable(R.drawable.loading_photo)))
            .apply(options)
            .into(this)
    }
}


/**
 * Same flow as loadImage, but optionalFitCenter scales the whole image to fit inside the view.
 */
fun ImageView.loadFittedImage(
    url: String?,
    placeholderAndError: Int = -1
) {
    if (url != null && url.isNotEmpty()) {
        val options = RequestOptions()
            .optionalFitCenter()
            .diskCacheStrategy(
                DiskCacheStrategy.ALL
            )
            .priority(Priority.HIGH)
        if (placeholderAndError != -1) {
            options.placeholder(R.drawable.loading_photo)
            options.error(R.drawable.loading_photo)
        }
        Glide.with(this.context)
            .load(url)
            .thumbnail(Glide.with(this.context).load(getResources().getDrawable(R.drawable.loading_photo)))
            .apply(options)
            .into(this)
    }
}
/**
 * Same flow with centerInside, which only scales an image down when it is larger than the view,
 * never up.
 */
fun ImageView.loadImageDialog(
    url: String?,
    placeholderAndError: Int = -1
) {
    if (url != null && url.isNotEmpty()) {
        val options = RequestOptions()
            .centerInside()
            .diskCacheStrategy(
                DiskCacheStrategy.ALL
            )
            .priority(Priority.HIGH)
        if (placeholderAndError != -1) {
            options.placeholder(R.drawable.loading_photo)
            options.error(R.drawable.loading_photo)
        }
        Glide.with(this.context)
            .load(url)
            .thumbnail(Glide.with(this.context).load(getResources().getDrawable(R.drawable.loading_photo)))
            .apply(options)
            .into(this)
    }
}

/**
 * The request follows the given context's lifecycle rather than the view's, and only the original
 * downloaded data is cached (DATA), so the crop is redone from cache on each load.
 */
fun ImageView.loadImageWithContext(
    url: String?,
    context: Context,
    placeholderAndError: Int = -1
) {
    if (url != null && url.isNotEmpty()) {
        val options = RequestOptions()
            .centerCrop()
            .diskCacheStrategy(
                DiskCacheStrategy.DATA
            )
            .priority(Priority.HIGH)
        if (placeholderAndError != -1) {
            options.placeholder(R.drawable.loading_photo)
            options.error(R.drawable.loading_photo)
        }
        Glide.with(context)
            .load(url)
            .thumbnail(Glide.with(context).load(getResources().getDrawable(R.drawable.loading_photo)))
            .apply(options)
            .into(this)
    }
}


fun ImageView.loadCircleImage(
    url: String?,
    placeholderAndError: Int = -1
) {
    if (url != null && url.isNotEmpty()) {
        val options = RequestOptions()
            .centerCrop()
            .diskCacheStrategy(
                DiskCacheStrategy.AUTOMATIC
            )
            .priority(Priority.HIGH)

        if (placeholderAndError != -1) {
            options.placeholder(R.drawable.loading_photo)
            options.error(R.drawable.loading_photo)
        }
        // Only circleCropTransform is applied to this request, so the image is cropped to a circle
        // with Glide's default caching and no placeholder.
        Glide.with(this.context).load(url).apply(RequestOptions.circleCropTransform()).into(this)
    }
}

fun ImageView.loadImageFromOtherSide(
    url: String?,
    placeholderAndError: Int = -1
) {
    if (url != null && url.isNotEmpty()) {
        val options = RequestOptions()
            .fitCenter()
            .diskCacheStrategy(
                DiskCacheStrategy.AUTOMATIC
            )
            .priority(Priority.HIGH)

        // The caller's own drawable id serves as both placeholder and error image.
        if (placeholderAndError != -1) {
            options.placeholder(placeholderAndError)
            options.error(placeholderAndError)
        }
        Glide.with(this.context)
            .load(url)
            .apply(options)
            .into(this)
    }
}


fun ImageView.loadLocalImage(
    url: String?,
    placeholderAndError: Int = -1
) {
    if (url != null && url.isNotEmpty()) {
        val options =
            RequestOptions()
                .centerCrop()
                .diskCacheStrategy(
                    DiskCacheStrategy.AUTOMATIC
                )
                .priority(Priority.HIGH)

        if (placeholderAndError != -1) {
            options.placeholder(placeholderAndError)
            options.error(placeholderAndError)
        }
        Glide.with(this.context)
            .load(url)
            .apply(options)
            .into(this)
    }
}


/**
 * Takes a drawable resource id instead of a URL, so there is no empty check; the returned
 * ViewTarget lets the caller clear the request.
 */
fun ImageView.loadResourceImage(
    url: Int,
    placeholderAndError: Int = -1
): ViewTarget<ImageView, Drawable> {
    val options = RequestOptions()
        .centerCrop()
        .diskCacheStrategy(
            DiskCacheStrategy.DATA
        )
        .priority(Priority.HIGH)

    if (placeholderAndError != -1) {
        options.placeholder(placeholderAndError)
        options.error(placeholderAndError)
    }
    // Bound to the application context, so the request is not cancelled when an activity or
    // fragment stops.
    return Glide.with(App.appContext)
        .load(url)
        .apply(options)
        .into(this)
}

// Plain forms of the loaders above, called with the view first.
fun loadImage(view: ImageView, url: String?) = view.loadImage(url)
fun loadLocalImage(view: ImageView, url: String?) = view.loadLocalImage(url)
fun loadImageFromOtherSide(view: ImageView, url: String?) = view.loadImageFromOtherSide(url)
fun loadResourceImage(view: ImageView, resId: Int) = view.loadResourceImage(resId)
