/*
 * Loads images into ImageViews with Glide, either from a Bitmap or from a product image file on
 * external storage. The id overload works out the image directory once and keeps it in
 * mainDirectory, which every later call shares. It builds a file name from the id and starts a
 * load only when that file exists, with a circle or rounded-corner shape taken from the
 * CustomBrands settings. Both overloads log every exception and return without loading, including
 * the null-pointer exception from a null context or view.
 */
package com.evvador.datas

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.evvador.utility.CustomBrands
import com.evvador.utility.Debug
import java.io.File

class GlideImageOrderable {

    companion object {
        const val TAG = "GlideImageOrderable"

        /**
         * Directory of product images
         */
        var mainDirectory: File? = null

        fun execute(ctx: Context?, imageView: ImageView?, image: Bitmap?) {
            try {

                // A null ctx or imageView makes the !! throw NullPointerException, which the catch
                // below logs, so nothing is loaded.
                val builder = Glide.with(ctx!!).load(image).apply(RequestOptions.fitCenterTransform())

                builder.into(imageView!!)
            } catch (e: Exception) {
                Debug.e(TAG, "Exception " + e.message)
            }
        }

        /**
         * Execute loading of glide
         * @param ctx Context
         * @param imageView ImageView to load image
         * @param id id of image
         */
        fun execute(ctx: Context?, imageView: ImageView, id: Long, hideImageView: Boolean) {

            if (hideImageView)
                // The view is hidden first and shown again only after a load has started. When the
                // file is missing or an exception occurs, the view stays GONE.
                imageView.visibility = View.GONE

            try {

                if (mainDirectory == null) {
                    // This runs only while mainDirectory is null, so every later call uses the
                    // first path and ignores its own ctx when finding the file.
                    val mainDirectoryPath = ctx!!.getExternalFilesDir(null).toString() + "/p_images"
                    mainDirectory = File(mainDirectoryPath)
                }

                // For example, id 42 gives product-42.png.
                val cacheName = "product-$id.png"

                val file = File(mainDirectory, cacheName)

                if (file.exists()) {

                    // A circle crop is used when CustomBrands says the list images are circles.
                    // Otherwise the corners are rounded with the radius CustomBrands returns for
                    // this context.
                    val options: RequestOptions = if (CustomBrands.isOrderableListImageCircle(ctx!!))
                        RequestOptions.circleCropTransform()
                    else
                        RequestOptions.bitmapTransform(RoundedCorners(CustomBrands.getOrderableListImageRadius(ctx)))


                    options.diskCacheStrategy(DiskCacheStrategy.ALL)
                            .signature(ObjectKey(cacheName))

                    options.downsample(DownsampleStrategy.CENTER_INSIDE)
                    options.format(DecodeFormat.PREFER_ARGB_8888)
                    Glide.with(ctx)
                            .load(Uri.fromFile(file))
                            .apply(options)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageView)

                    if (hideImageView) {
                        imageView.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // The failure is logged at debug level, and the view keeps whatever visibility it
                // had at that point.
                Debug.d(TAG, "Exception " + e.message)
            }
        }
    }
}
