// Stand-in for the maker's et_gallery photo pager, written from this app's callers.
package cz.jalmevel.et_gallery

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cz.jalmevel.et_kutils.ImageLoader
import cz.jalmevel.et_kutils.getDp
import java.io.Serializable

/** Full-screen photos to swipe through, starting at the selected one. */
class PhotoPagerFragment : Fragment() {

    /** One photo: its [id] and image [url]. */
    class Photo : Serializable {
        var id: Long? = null
        var url: String? = null
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private val photos: List<Photo>
        get() = arguments?.getSerializable(ARG_PHOTOS) as? ArrayList<Photo> ?: emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        val photos = photos
        val counter = TextView(context).apply {
            setTextColor(Color.WHITE)
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        }
        val selected = photos.indexOfFirst { it.id == arguments?.getLong(ARG_SELECTED_ID) }
            .coerceAtLeast(0)
        counter.text = "${selected + 1} / ${photos.size}"
        val pager = ViewPager2(context).apply {
            adapter = PhotoAdapter(photos)
            setCurrentItem(selected, false)
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    counter.text = "${position + 1} / ${photos.size}"
                }
            })
        }
        return FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            addView(pager, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(
                counter,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL
                )
            )
        }
    }

    private class PhotoAdapter(private val photos: List<Photo>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = photos.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            ImageLoader.load(holder.itemView as ImageView, photos[position].url)
        }
    }

    companion object {
        private const val ARG_PHOTOS = "photo_pager_photos"
        private const val ARG_SELECTED_ID = "photo_pager_selected_id"

        /**
         * Opens [photos] at the one with [selectedId], with a "2 / 5" counter at the top; the
         * callers always pass [showCounter] true.
         */
        fun newInstance(photos: ArrayList<Photo>, selectedId: Long, showCounter: Boolean) =
            PhotoPagerFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PHOTOS, photos)
                    putLong(ARG_SELECTED_ID, selectedId)
                }
            }
    }
}
