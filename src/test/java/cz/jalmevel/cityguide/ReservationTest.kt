/*
 * Robolectric tests of the reservation venue detail. Each test launches the app on a venue id and
 * waits for text. It then checks the shown texts, started intents and dialogs through AppDriver
 * helpers. The signed-in test first registers through NiaRepository, and await drives its LiveData
 * requests to completion.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.backend.Backend
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.et_kutils.initAppContext
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The reservation venue detail and its calendar, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.SCREEN)
class ReservationTest {
    @After
    fun finish() = AppDriver.finish()

    private fun AppDriver.assertShows(vararg texts: String) {
        for (text in texts) assertTrue("$text on ${texts()}", shows(text))
    }

    @Test
    fun detailShowsTheVenueAndBookOpensItsSlots() {
        val app = AppDriver.launch(venueId = "hala-plana").waitForText("Sportovní hala Planá")
        app.assertShows(
            "Sportovní zařízení", "Veřejnostní cena", "200 Kč", "/ 60 min", "Limit dne 900 Kč",
            "Rezidentská cena: 150 Kč / 60 min", "Hala nabízí hřiště", "Planá, Sportovní 1200",
            "Pondělí", "Úterý", "Středa", "Čtvrtek", "Pátek", "Sobota", "Neděle", "14:00 - 20:00"
        )
        // Signed out, there is no organization to pick.
        assertFalse(app.shows("Organizace"))

        app.tap("Planá, Sportovní 1200")
        // Tapping the address starts a view intent whose geo URI begins with the venue's
        // coordinates.
        val map = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertTrue(map.dataString!!.startsWith("geo:49.8683,12.7437"))

        app.scrollToEnd()
        // The contact details stay hidden until the manager row is tapped.
        assertFalse(app.shows("+420 374 794 222"))
        app.tap("Správce haly").assertShows("Petr Dvořák", "+420 374 794 222", "hala@plana.example.cz")

        // Tomorrow's 17:00 is booked in the stand-in's data.
        app.tap("Rezervovat").waitForText("Výběr termínu").waitForText("Obsazeno")
        app.assertShows("17:00 – 18:00", "200 Kč")
    }

    @Test
    fun signedInTheOrganizationPicksItsPriceTier() {
        Backend.start(Backend.port())
        initAppContext(RuntimeEnvironment.getApplication())
        // Login and registration run through the repository against the started backend, so the
        // session is stored the way the app stores it.
        NiaRepository.register(NiaRepository.login().await()!!.assertion!!).await()
        val app = AppDriver.launch(venueId = "hala-plana", withBackend = false).waitForText("Rezidentská cena")
        app.assertShows("150 Kč")

        // Choosing the organization switches to its price tier, which changes both the price and
        // the day limit.
        app.tap("Organizace").pick("TJ Sokol Kostelec, z. s.").waitForText("100 Kč")
        app.assertShows("TJ Sokol Kostelec, z. s.", "Limit dne 500 Kč")

        // The calendar shows the organization's price too, so the choice carries over into
        // booking.
        app.tap("Rezervovat").waitForText("Výběr termínu").waitForText("100 Kč")
    }

    @Test
    fun unknownVenueShowsTheError() {
        // A venue id the backend does not know gives the load error text.
        AppDriver.launch(venueId = "neexistuje").waitForText("Nepodařilo se načíst detail rezervace.")
    }

    /** Scrolls the screen's list to its last row. */
    private fun AppDriver.scrollToEnd(): AppDriver {
        val list = activity.findViewById<RecyclerView>(R.id.dynamicWidgetRecyclerView)
        // Scrolls by position so that the last rows are bound and their texts can be found.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        return settle()
    }

    /** Picks the item [text] of the dialog's list, as a tap on it does. */
    private fun AppDriver.pick(text: String): AppDriver {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Throws NoSuchElementException when no item equals text.
        val position = (0 until list.count).first { list.getItemAtPosition(it) == text }
        // performItemClick runs the dialog's item listener, as a real tap would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
        return settle()
    }

    /** The finished value of a request, with the main looper running. */
    private fun <T> LiveData<Resource<T>>.await(): T? {
        var result: Resource<T>? = null
        // Only a resource that is not loading, whether success or error, ends the wait. An error
        // returns its data, which may be null.
        observeForever { if (it.status != Status.LOADING) result = it }
        while (result == null) {
            // Idling the main looper delivers the LiveData posts, and the sleep gives the network
            // threads time to work. The loop has no timeout of its own.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result?.data
    }
}
