/*
 * Drives the whole waste hand-in through the running app under Robolectric: a signed-in user picks
 * waste types and amounts, adds and picks a vehicle, reaches the summary, opens the QR sheet,
 * returns to the yard and edits the waste again. The private AppDriver extensions read the saving
 * button and the fragment in the container, so each step can wait on real UI state rather than on
 * fixed delays. The single test relies on strict order, because every step starts from the screen
 * the previous step left. The QR check decodes the drawn bitmap with ZXing and compares it with
 * payloads built for the current and the previous 30-second period.
 */
package cz.jalmevel.cityguide

import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.view.inputmethod.EditorInfo
import com.google.android.material.button.MaterialButton
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import cz.jalmevel.cityguide.fragment.cards.QrCodeDialogFragment
import cz.jalmevel.cityguide.fragment.waste.WasteSummaryFragment
import cz.jalmevel.cityguide.fragment.waste.WasteYardDetailFragment
import cz.jalmevel.cityguide.utils.WasteTextBlocksPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Selection, vehicles, summary and the QR sheet, signed in at the yard plana. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.SCREEN)
class WasteFlowTest {
    /**
     * JUnit runs this teardown after every test, whether the test passed or failed.
     */
    @After
    fun finish() = AppDriver.finish()

    /**
     * findViewById returns null when no shown screen holds savingButton, so the waits read its
     * text through ?. and a missing button counts as not ready yet.
     */
    private fun AppDriver.button() = activity.findViewById<MaterialButton>(R.id.savingButton)
    /**
     * The fragment that fills the container, used to tell which screen a step has reached.
     */
    private fun AppDriver.screen() = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Each failure message lists every text on screen, so a missing label shows what was there
     * instead.
     */
    private fun AppDriver.assertShows(vararg texts: String) =
        texts.forEach { assertTrue("$it on ${texts()}", shows(it)) }

    /** The quantity field on screen. */
    private fun AppDriver.field(): EditText = views(activity.window.decorView).filterIsInstance<EditText>().first { it.isShown }

    /** Signs in from the yard, with the rules already read. */
    private fun signedIn(): AppDriver {
        // Waiting for the sign-in button makes sure the yard screen has loaded before anything is
        // stored or tapped.
        val app = AppDriver.launch(yardId = "plana").waitForText("Přihlásit se")
        // This must run before signIn, so the yard that opens after sign-in finds the rules block
        // already marked as shown for plana.
        WasteTextBlocksPrefs.markShown(WasteTextBlocksPrefs.RULES, "plana")
        app.signIn()
        // The signed-in yard is recognised by the label on the saving button.
        return app.waitFor("the signed-in yard") { app.button()?.text == "Odevzdat odpad" }
    }

    @Test
    fun handInWasteShowsTheQrCodeAndThenThePreparedSummary() {
        val app = signedIn()
        app.tap("Odevzdat odpad")

        // Only a positive digit value enables the button.
        app.waitForText("Barvy a ředidla").tap("Papír").type("Množství", "0")
        // Zero is typed first: the field holds a digit but not a positive value, so the button
        // stays disabled.
        assertFalse(app.button().isEnabled)
        // 12 is positive, so Papír gets a quantity and the button enables.
        app.type("Množství", "12")
        assertTrue(app.button().isEnabled)
        // Picking a second type keeps Papír at 12 and starts editing Barvy a ředidla.
        app.tap("Barvy a ředidla").type("Množství", "3")
        // IME_ACTION_DONE commits the last value the way the keyboard would, and settle lets the
        // UI redraw before both amounts are checked.
        app.field().onEditorAction(EditorInfo.IME_ACTION_DONE)
        app.settle()
        app.assertShows("12 kg", "3 kg")

        // Empty and duplicate plates are refused with their messages.
        app.tap("Pokračovat").waitForText("Čím přijedete?").tap("Přidat vozidlo")
        // Tapping add with an empty field shows the empty-plate message.
        app.assertShows("Zadejte registrační značku.")
        // Lower case and extra spaces are accepted here, and the plate is stored as 1AB 2345,
        // which the summary later shows.
        app.type("Registrační značka", " 1ab  2345").tap("Přidat vozidlo")
        // This entry differs only in case and spacing, so after normalising it is the same plate
        // and is refused as a duplicate.
        app.type("Registrační značka", "1AB 2345").tap("Přidat vozidlo")
        app.assertShows("Tuto registrační značku už máte uloženou.")
        // The picked plate outlives the screen's recreation.
        app.tap("1AB 2345").controller.recreate()
        // After recreation the vehicle step shows again, and Uložit submits with the plate picked
        // before.
        app.settle().waitForText("Čím přijedete?").tap("Uložit")

        // The summary replaces the wizard.
        app.waitFor("the summary") { app.screen() is WasteSummaryFragment }.waitForText("RZ 1AB 2345")
        app.assertShows("Barvy a ředidla", "12 kg")
        // One back-stack entry means the wizard's steps were not kept below the summary.
        assertEquals(1, app.activity.supportFragmentManager.backStackEntryCount)

        // The sheet's code decodes to the payload of this moment, with the danger warning.
        app.tap("Vygenerovat QR kód").waitForText("QR kód pro sběrný dvůr")
        app.assertShows("Vezete nebezpečný odpad.")
        // Read after the code was drawn, so the drawing time lies at or before this value.
        val now = System.currentTimeMillis()
        // The sheet is a child fragment, so the children of every top-level fragment are searched;
        // firstNotNullOf fails the test if none holds the image.
        val image = app.activity.supportFragmentManager.fragments.firstNotNullOf { screen ->
            screen.childFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<ImageView>(R.id.qrSheetImage) }
        }
        // The pixels are copied row by row, with the bitmap width as the stride, into the array
        // ZXing's luminance source reads.
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // MultiFormatReader throws when it finds no code, so an unreadable image fails the test
        // here.
        val text = MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        ).text
        // Builds the expected payload for a given time from the template, card number and secret;
        // with the three trailing arguments null, no code or organization parameter is appended,
        // unlike the payload unit test.
        val payload = { time: Long ->
            QrCodeDialogFragment.payload(
                "cityguide-waste://card?number={number}&totp={totp}", "SD-2026-000123", "JBSWY3DPEHPK3PXP",
                time, null, null, null
            )
        }
        // The code may be one period older when the clock crossed a boundary since it was drawn.
        assertTrue(text, text == payload(now) || text == payload(now - 30_000))

        // Closing returns to the yard, whose button now opens the prepared summary.
        app.tap("Zavřít").waitFor("the prepared yard") { app.button()?.text == "Zobrazit připravené odevzdání" }
        // The prepared state shows on the yard detail itself, not on a new screen.
        assertTrue(app.screen() is WasteYardDetailFragment)
        // The saved plate proves this is the prepared submission, not a fresh wizard.
        app.tap("Zobrazit připravené odevzdání").waitForText("RZ 1AB 2345")
        assertTrue(app.screen() is WasteSummaryFragment)

        // Editing the waste from the summary resubmits and returns to it.
        app.tap("Upravit: Odpad").tap("Papír").type("Množství", "20").tap("Uložit")
        // Waits for both the summary and the new amount, because the resubmission completes only
        // after the tap.
        app.waitFor("the edited summary") { app.screen() is WasteSummaryFragment && app.shows("20 kg") }
    }
}
