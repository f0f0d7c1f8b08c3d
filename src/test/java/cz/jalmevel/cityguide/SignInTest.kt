/*
 * Robolectric tests of signing in from a waste yard. They launch the yard, drive the sign-in
 * through AppDriver, and check the state stored in CityguidePrefs and NiaPrefs as well as what the
 * screen shows. The backend is stopped or restarted during some tests to cover a failed sign-in
 * and a token the server no longer accepts.
 */
package cz.jalmevel.cityguide

import com.google.android.material.button.MaterialButton
import cz.jalmevel.backend.Backend
import cz.jalmevel.cityguide.fragment.waste.WasteTextBlocksFragment
import cz.jalmevel.cityguide.fragment.waste.WasteYardDetailFragment
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteCards
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in from the yard (GDPR consent, NIA stand-in, registration, cards, rules once, 401). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.SCREEN)
class SignInTest {
    @After
    fun finish() = AppDriver.finish()

    /**
     * The fragment currently shown in the activity's container.
     */
    private fun AppDriver.screen() = activity.supportFragmentManager.findFragmentById(R.id.container)
    /**
     * findViewById may return null before the yard screen has its button, which is why waitFor
     * uses a safe call.
     */
    private fun AppDriver.button() = activity.findViewById<MaterialButton>(R.id.savingButton)

    /** Signs in from the yard, then continues from the rules screen. */
    private fun AppDriver.signInAndReadRules(): AppDriver {
        signIn().waitFor("the rules") { screen() is WasteTextBlocksFragment }
        // The yard has finished loading once the button offers the hand-over action.
        return tap("Rozumím").waitFor("the signed-in yard") { button()?.text == "Odevzdat odpad" }
    }

    @Test
    fun signInWithConsentShowsRulesOnceAndStoresCards() {
        val app = AppDriver.launch(yardId = "plana").waitForText("Přihlásit se").signInAndReadRules()
        assertTrue(CityguidePrefs.isNiaGdprAccepted())
        // The owner id comes from the registration that sign-in stored.
        assertEquals("u-1001", NiaPrefs.currentOwner())
        // The cards from the registration are stored, and dumpCard finds the waste card among
        // them.
        assertEquals("SD-2026-000123", WasteCards.dumpCard(CityguidePrefs.cards)?.number)
        // Opening the yard again does not offer the rules again.
        app.activity.navigate(WasteYardDetailFragment.newInstance("plana"))
        app.waitFor("the yard again") { app.button()?.text == "Odevzdat odpad" }
        assertTrue(app.screen() is WasteYardDetailFragment)
    }

    @Test
    fun cancelOnConsentReturnsToTheYard() {
        val app = AppDriver.launch(yardId = "plana").waitForText("Přihlásit se").tap("Přihlásit se")
        app.waitForText("Zpracování osobních údajů").tap("Zrušit")
        // Cancelling the consent closes the dialog and leaves the button ready for another try,
        // with no session stored.
        assertFalse(app.shows("Souhlasím"))
        assertEquals("Přihlásit se", app.button().text)
        assertTrue(app.button().isEnabled)
        assertNull(NiaPrefs.niaRegRes)
    }

    @Test
    fun unknownTokenGivesSessionExpiredAndDropsTheSession() {
        val app = AppDriver.launch(yardId = "plana").waitForText("Přihlásit se")
        // With consent stored, the registration comes without the consent dialog.
        CityguidePrefs.setNiaGdprAccepted()
        app.signInAndReadRules()
        // The restarted backend no longer knows the token; coming back to the app reloads the yard.
        Backend.start(Backend.port())
        // Pause and resume make the yard reload, and the reload now gets an expired-session
        // answer.
        app.controller.pause().resume()
        app.waitForText(app.activity.getString(R.string.waste_session_expired))
        assertNull(NiaPrefs.niaRegRes)
        // The cards are removed together with the session.
        assertNull(CityguidePrefs.cards)
    }

    @Test
    fun failedSignInShowsTheErrorAndRetries() {
        val app = AppDriver.launch(yardId = "plana").waitForText("Přihlásit se")
        CityguidePrefs.setNiaGdprAccepted()
        // With the backend down, the sign-in request fails.
        Backend.stop()
        app.tap("Přihlásit se").waitForText("Přihlášení se nepodařilo.")
        Backend.start(Backend.port())
        app.tap("Zkusit znovu").waitFor("the rules") { app.screen() is WasteTextBlocksFragment }
        // Retrying after the restart completes the registration.
        assertEquals("u-1001", NiaPrefs.currentOwner())
    }
}
