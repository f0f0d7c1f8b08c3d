package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

/**
 * An organization the user represents. Parcelable, because the organization sheet gets the list
 * in its arguments.
 */
@JsonClass(generateAdapter = true)
@Parcelize
data class WasteOrganization(
    val id: String? = null,
    val name: String? = null,
    val municipality: WasteMunicipality? = null
) : Parcelable
