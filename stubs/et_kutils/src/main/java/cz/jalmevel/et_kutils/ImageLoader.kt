// Stand-in for the image loading of the maker's libraries, written from this app's callers
// (header photo, gallery slider, photo pager): OkHttp + BitmapFactory on a background thread.
package cz.jalmevel.et_kutils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

/** Loads images from URLs into image views; a failed load leaves the view empty. */
object ImageLoader {
    private val client = OkHttpClient()
    private val executor = Executors.newFixedThreadPool(2) { task ->
        Thread(task, "image-loader").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    private val cache = LruCache<String, Bitmap>(32)

    /** Shows the image at [url] in [imageView]; a recycled view shows only its latest URL. */
    fun load(imageView: ImageView, url: String?) {
        imageView.tag = url
        imageView.setImageDrawable(null)
        if (url.isNullOrBlank()) return
        cache.get(url)?.let {
            imageView.setImageBitmap(it)
            return
        }
        executor.execute {
            val bitmap = runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.byteStream()?.use(BitmapFactory::decodeStream)
                    } else {
                        null
                    }
                }
            }.getOrNull() ?: return@execute
            main.post {
                cache.put(url, bitmap)
                if (imageView.tag == url) imageView.setImageBitmap(bitmap)
            }
        }
    }
}
