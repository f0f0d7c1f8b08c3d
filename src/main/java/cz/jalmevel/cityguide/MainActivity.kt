/*
 * Hosts every screen in one container under one toolbar. On a fresh start the launch intent picks
 * the first fragment: a non-blank venue id opens the reservation venue, and anything else opens
 * the yard detail with the yard id, which may be null. Fragments move on with navigate, which
 * stacks them. They set up the toolbar through showToolbar and hideToolbar, and the toolbar's up
 * arrow acts as the back button.
 */
package cz.jalmevel.cityguide

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.fragment.reservation.ReservationDetailFragment
import cz.jalmevel.cityguide.fragment.waste.WasteYardDetailFragment
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.initAppContext
import cz.jalmevel.et_kutils.widgetBase.INavigator

/**
 * The app's single activity: a toolbar and the fragment container. It opens the waste-yard detail
 * of the yard in its launch intent (else the default yard), or the reservation venue when the
 * intent names one.
 */
class MainActivity : AppCompatActivity(), INavigator {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which recreates saved fragments; code such as Icon and RC
        // reads appContext.
        initAppContext(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        // After recreation the fragment manager restores the container itself, so replacing it
        // again would throw away the restored screen.
        if (savedInstanceState == null) {
            val venueId = intent.getStringExtra(EXTRA_VENUE_ID)
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    if (venueId.isNullOrBlank()) {
                        WasteYardDetailFragment.newInstance(intent.getStringExtra(EXTRA_YARD_ID))
                    } else {
                        ReservationDetailFragment.newInstance(venueId)
                    }
                )
                .commit()
        }
    }

    /** Opens [fragment] in the container, on the back stack. */
    override fun navigate(fragment: Fragment) {
        // A commit after the state is saved throws, so a navigation asked for then is dropped.
        if (supportFragmentManager.isStateSaved) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** Shows the toolbar with [title] and, with [showBack], the back arrow. */
    fun showToolbar(
        logoRes: Int = 0,
        title: String? = null,
        showBack: Boolean = true,
        navigationIconRes: Int = 0,
        transparentBackground: Boolean = false,
        subtitle: String? = null
    ) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        supportActionBar?.show()
        supportActionBar?.title = title
        supportActionBar?.subtitle = subtitle
        supportActionBar?.setDisplayHomeAsUpEnabled(showBack)
        // Zero clears a logo that an earlier screen set.
        if (logoRes != 0) toolbar.setLogo(logoRes) else toolbar.logo = null
        // With zero, or without back, the navigation icon is left as it was.
        if (showBack && navigationIconRes != 0) toolbar.setNavigationIcon(navigationIconRes)
        toolbar.setBackgroundColor(if (transparentBackground) Color.TRANSPARENT else getETColor(R.color.white))
    }

    fun hideToolbar() {
        supportActionBar?.hide()
    }

    /** This part of the app has no bottom navigation, so there is nothing to show or hide. */
    fun handleBottomNavigation(allow: Boolean) = Unit

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts like the back button: it pops a fragment that navigate stacked, or
        // leaves the activity when none is stacked.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        /**
         * Keys of the launch intent extras read in onCreate.
         */
        const val EXTRA_YARD_ID = "yard_id"
        const val EXTRA_VENUE_ID = "venue_id"
    }
}
