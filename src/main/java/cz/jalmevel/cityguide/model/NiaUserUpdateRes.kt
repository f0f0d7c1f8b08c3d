/*
 * Response wrapper whose nullable body holds the updated NIA user.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.Json

data class NiaUserUpdateRes(
    @Json(name = "body") val body: NiaUserUpdateResBody?
)
