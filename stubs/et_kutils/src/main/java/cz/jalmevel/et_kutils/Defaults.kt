// Stand-in for the maker's et_kutils layout defaults, written from this app's callers.
package cz.jalmevel.et_kutils

/** Default spacing of the widget lists. */
object Defaults {
    /** Horizontal content margin, 20 dp like the app's widget layouts. */
    val paddingRight: Int
        get() = getDp(20)
}
