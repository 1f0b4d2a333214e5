/*
 * Loads a URL into an ImageView through Glide, tied to the given context. The image is shown
 * either as it is or cropped to a circle.
 */
package com.zy.callrecord.utils.image

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * Loads images from their URLs with Glide.
 */
object GlideUtils {
    fun loadImage(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    fun loadCircleImage(context: Context, url: String?, imageView: ImageView) {
        // circleCropTransform crops the image to a circle before it is shown.
        Glide.with(context).load(url).apply(RequestOptions.circleCropTransform()).into(imageView)
    }
}
