// Stand-in for the maker's et_kutils widget list fragment, written from this app's callers.
package cz.jalmevel.et_kutils.widgetBase;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A screen showing a widget list. The subclass creates the view and hands its list views to
 * {@link #getW()}; once the activity is there, {@link #prepareNavigation} and {@link #showData} run.
 */
public abstract class MyBaseDynamicWidgetFragment extends Fragment {
    private final DynamicWidgetHelper w = new DynamicWidgetHelper();
    private String sectionTitle;

    public DynamicWidgetHelper getW() {
        return w;
    }

    /** Title of the screen, shown in the toolbar. */
    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    /** Sets up the activity (toolbar, navigation) for this screen. */
    public void prepareNavigation(@NonNull FragmentActivity activity) {
    }

    /** Fills the list; called each time the view has been created. */
    public void showData() {
    }

    public void hideLoading() {
        w.hideLoading();
    }

    /** The activity, when it can open further screens. */
    @Nullable
    public INavigator getNavigator() {
        return getActivity() instanceof INavigator ? (INavigator) getActivity() : null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prepareNavigation(requireActivity());
        showData();
    }

    @Override
    public void onDestroyView() {
        w.detach();
        super.onDestroyView();
    }
}
