/*
 * Response wrapper; its single body property stays null when absent.
 */
package cz.jalmevel.cityguide.model

data class WasteSubmissionRes(
    val body: WasteSubmissionBody? = null
)
