// Stand-in for the maker's et_kutils intent helpers, written from this app's callers.
package cz.jalmevel.et_kutils

import android.content.Intent
import android.net.Uri

object IntentUtils {
    /** A map intent for the point [lat], [lng] labelled [label]. */
    fun showOnMap(lat: Double, lng: Double, label: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})"))
}
