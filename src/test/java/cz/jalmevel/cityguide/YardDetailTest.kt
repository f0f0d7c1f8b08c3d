/*
 * Checks which screen the app opens at start and what the yard detail shows while signed out, then
 * the error and offline paths. Each test launches a fresh app through AppDriver and reads the
 * container fragment to tell which screen opened. The offline case depends on order: a signed-in
 * visit must store the detail before the backend stops and the app relaunches without it.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import cz.jalmevel.backend.Backend
import cz.jalmevel.cityguide.fragment.reservation.ReservationDetailFragment
import cz.jalmevel.cityguide.fragment.waste.WasteYardDetailFragment
import cz.jalmevel.et_gallery.PhotoPagerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The start and the yard detail, signed out, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.SCREEN)
class YardDetailTest {
    @After
    fun finish() = AppDriver.finish()

    private fun AppDriver.screen() = activity.supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun startOpensTheDefaultYardOrTheGivenYardOrVenue() {
        // With no ids the app opens the default yard, Planá.
        val plana = AppDriver.launch().waitForText("Sběrný dvůr Planá")
        assertTrue(plana.screen() is WasteYardDetailFragment)
        // A yard id overrides the default.
        AppDriver.launch(yardId = "kostelec").waitForText("Sběrný dvůr Kostelec")
        // A venue id opens a reservation detail instead of a yard.
        assertTrue(AppDriver.launch(venueId = "hala-plana").screen() is ReservationDetailFragment)
    }

    @Test
    fun yardDetailShowsTheYardAndOpensGalleryAndContacts() {
        val app = AppDriver.launch(yardId = "plana").waitForText("Planá, Plzeňská 512")
        // Every section label, a sample opening hour, both contact lines and the info message must
        // show; the message comes from resources, so the check follows the string resource.
        for (text in listOf("Přihlásit se", "Popis", "Otevírací doba", "Pondělí", "13:00", "Fotogalerie", "Kontakt",
            "+420 374 794 111", "sberny.dvur@plana.example.cz", app.activity.getString(R.string.waste_info_message))) {
            assertTrue("$text on ${app.texts()}", app.shows(text))
        }
        app.tap("+420 374 794 111")
        // Tapping the phone number starts a dial intent, and the number reaches it with the spaces
        // removed.
        val dial = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("+420374794111", dial.data!!.schemeSpecificPart)
        app.tap(app.activity.getString(R.string.access_show_gallery))
        // The gallery link replaces the detail with the photo pager in the container.
        assertTrue(app.screen() is PhotoPagerFragment)
    }

    @Test
    fun unknownYardShowsTheErrorAndOfflineShowsTheCachedCopy() {
        // An unknown id ends on the retry button, and the sign-in button is not offered.
        val unknown = AppDriver.launch(yardId = "nikde").waitForText("Zkusit znovu")
        assertFalse(unknown.shows("Přihlásit se"))

        // The cached copy is kept per signed-in owner.
        AppDriver.launch(yardId = "plana").waitForText("Přihlásit se").signIn().waitForText("Provozní řád")
        // The backend stops only after the signed-in detail has loaded, so the cache already holds
        // Planá for this owner.
        Backend.stop()
        // Without a backend the offline notice and the cached yard name must both show.
        val offline = AppDriver.launch(yardId = "plana", withBackend = false)
        offline.waitForText(offline.activity.getString(R.string.waste_detail_offline))
        assertTrue(offline.shows("Sběrný dvůr Planá"))
    }
}
