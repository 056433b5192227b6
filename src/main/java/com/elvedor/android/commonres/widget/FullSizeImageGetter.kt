package com.elvedor.android.commonres.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Html.ImageGetter for a TextView: loads each <img> with Glide and shows it `width` px wide, its
 * height scaled to keep the aspect ratio. The image takes no room until it has loaded.
 */
class FullSizeImageGetter(private val textView: TextView, private val width: Int) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val holder = ImageHolderDrawable()
        if (source.isNullOrEmpty()) {
            return holder
        }
        Glide.with(textView)
            .asBitmap()
            .load(source)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    if (resource.width <= 0) {
                        return
                    }
                    val height = Math.round(resource.height.toFloat() * width / resource.width)
                    val image = BitmapDrawable(textView.resources, resource)
                    image.setBounds(0, 0, width, height)
                    holder.image = image
                    holder.setBounds(0, 0, width, height)
                    // The image span measured the holder when the text was set; setting the text
                    // again lays it out at the new size.
                    textView.text = textView.text
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    holder.image = null
                    textView.invalidate()
                }
            })
        return holder
    }

    /** What the image span holds: empty until the loaded image is put in. */
    private class ImageHolderDrawable : Drawable() {
        var image: Drawable? = null

        override fun draw(canvas: Canvas) {
            image?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {
            image?.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            image?.colorFilter = colorFilter
        }

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
