package cz.jalmevel.cityguide.model

import android.os.Parcelable
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

/** Municipality of a [WasteOrganization]; Parcelable because the organization is. */
@JsonClass(generateAdapter = true)
@Parcelize
data class WasteMunicipality(
    val name: String? = null
) : Parcelable
