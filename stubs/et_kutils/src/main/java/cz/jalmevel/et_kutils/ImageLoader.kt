// Stand-in for the image loading of the maker's libraries, written from this app's callers
// (header photo, gallery slider, photo pager): OkHttp + BitmapFactory on a background thread.
package cz.jalmevel.et_kutils

import android.graphics.BitmapFactory
import android.widget.ImageView
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/** Loads images from URLs into image views; a failed load leaves the view empty. */
object ImageLoader {
    private val client = OkHttpClient()

    /** Shows the image at [url] in [imageView]; a recycled view shows only its latest URL. */
    fun load(imageView: ImageView, url: String?) {
        imageView.tag = url
        imageView.setImageDrawable(null)
        if (url.isNullOrBlank()) return
        thread(isDaemon = true) {
            val bitmap = runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body?.byteStream()?.let(BitmapFactory::decodeStream)
                }
            }.getOrNull() ?: return@thread
            imageView.post { if (imageView.tag == url) imageView.setImageBitmap(bitmap) }
        }
    }
}
