/*
 * Gives the app's widget list screens a shared layout and toolbar setup. onCreateView inflates the
 * list layout and hands its views to w, and prepareNavigation shows the section title in the
 * MainActivity toolbar when asked to.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.MyBaseDynamicWidgetFragment

/**
 * The app's widget list screen: `fragment_dynamic_widget` with pull to refresh, a loading
 * indicator and an options menu. With [autosetSectionTitle] the toolbar shows the section title.
 */
abstract class BaseDynamicWidgetFragmentV2(
    private val autosetSectionTitle: Boolean = true
) : MyBaseDynamicWidgetFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets subclasses add items to the toolbar's options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_dynamic_widget, container, false)
        // Binds root, the swipe layout, the list and the progress view to w before the view is
        // returned, so later calls through w find them.
        w.attach(
            root,
            root.findViewById(R.id.dynamicWidgetSwipeLayout),
            root.findViewById(R.id.dynamicWidgetRecyclerView),
            root.findViewById(R.id.dynamicWidgetProgress)
        )
        return root
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        // Skipped on any other host activity, which gets no toolbar change.
        if (autosetSectionTitle) {
            (activity as? MainActivity)?.showToolbar(title = sectionTitle, showBack = true)
        }
    }
}
