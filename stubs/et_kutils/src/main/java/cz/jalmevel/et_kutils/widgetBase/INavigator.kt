// Stand-in for the maker's et_kutils navigator, written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase

import androidx.fragment.app.Fragment

/** Implemented by the activity: opens [fragment] as the next screen. */
interface INavigator {
    fun navigate(fragment: Fragment)
}
