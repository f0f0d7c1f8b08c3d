// Stand-in for the maker's et_kutils fragment list helper (`w`), written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** The list views of a widget fragment; all null while the fragment has no view. */
class DynamicWidgetHelper {
    var rootView: View? = null
        private set
    var recyclerView: RecyclerView? = null
        private set
    var swipeLayout: SwipeRefreshLayout? = null
        private set
    var adapter: MyDynamicWidgetAdapter? = null
        private set
    private var loadingView: View? = null
    private var onRefresh: (() -> Unit)? = null

    /** Takes the views of a new fragment view and gives the list a fresh adapter. */
    fun attach(root: View, swipeLayout: SwipeRefreshLayout?, recyclerView: RecyclerView, loadingView: View?) {
        rootView = root
        this.swipeLayout = swipeLayout
        this.recyclerView = recyclerView
        this.loadingView = loadingView
        recyclerView.layoutManager = LinearLayoutManager(root.context)
        adapter = MyDynamicWidgetAdapter().also { recyclerView.adapter = it }
        swipeLayout?.isEnabled = onRefresh != null
        swipeLayout?.setOnRefreshListener { onRefresh?.invoke() }
    }

    /** Forgets the views of a destroyed fragment view. */
    fun detach() {
        rootView = null
        recyclerView = null
        swipeLayout = null
        adapter = null
        loadingView = null
    }

    fun showLoading() {
        loadingView?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingView?.visibility = View.GONE
    }

    /** Enables pull to refresh, which runs [action]; callers set it in onCreate. */
    fun swipeToRefresh(action: () -> Unit) {
        onRefresh = action
    }
}
