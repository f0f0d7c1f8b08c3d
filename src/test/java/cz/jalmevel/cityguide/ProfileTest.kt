/*
 * Robolectric tests of the profile screen. The flow test starts the test backend, adds an
 * organization submission to its data and stores a NIA session directly before launching the yard.
 * It then checks the history, e-mail validation and saving, switching to an organization, and the
 * toolbar badge. A second test checks the phone rule on its own.
 */
package cz.jalmevel.cityguide

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import cz.jalmevel.backend.Backend
import cz.jalmevel.cityguide.fragment.EshopProfilFragment
import cz.jalmevel.cityguide.model.NiaRegReq
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteTextBlocksPrefs
import cz.jalmevel.cityguide.widget.WasteProfileBadgeDrawable
import cz.jalmevel.et_kutils.initAppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The profile from the yard's toolbar, signed in, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppDriver.SCREEN)
class ProfileTest {
    @After
    fun finish() = AppDriver.finish()

    @Test
    fun profileSavesTheEmailSwitchesToAnOrganizationAndListsTheHistory() {
        // Started here so the submission below can be added to its data before the app loads.
        val backend = Backend.start(Backend.port())
        // A prepared submission of the organization: the yard shows it only when asked for it.
        Backend.list(backend.data["submissions"]).add(
            mapOf(
                "id" to "ws-p1", "user_id" to "u-1001", "yard_id" to "plana", "organization_id" to "org-tsp",
                "associated_license_plate" to "3P1 2345", "state" to "prepared", "created" to "2026-06-01T08:00:00Z",
                "items" to listOf(mapOf("waste_type_id" to "papir", "value" to 20.0))
            )
        )
        // The session must exist before launch so that the yard opens signed in.
        signIn()
        val app = AppDriver.launch(yardId = "plana", withBackend = false).waitForText("Odevzdat odpad")
        val profile = app.activity.getString(R.string.waste_profile)
        val invalid = app.activity.getString(R.string.profile_email_invalid)

        app.tap(profile).waitForText("1P2 3456")
        for (text in listOf("14.03.2026", "Dokončeno", "16,5 kg")) assertTrue("$text on ${app.texts()}", app.shows(text))
        // An address without a domain shows the invalid message and disables saving.
        app.type("E-mail", "jan.novak@")
        assertTrue(app.shows(invalid))
        assertFalse(app.saveButton("E-mail").isEnabled)
        app.type("E-mail", "jan.novy@example.cz")
        assertFalse(app.shows(invalid))
        app.saveButton("E-mail").performClick()
        app.waitFor("the saved e-mail") { !app.saveButton("E-mail").isEnabled }
        // Reopening the profile shows that the e-mail was stored, not only kept in the field.
        app.back().tap(profile).waitForText("1P2 3456")
        assertEquals("jan.novy@example.cz", app.field("E-mail").text.toString())

        app.tap("Organizace").waitForText("Vyberte organizaci")
        // Picking the organization switches the list to its submissions. The prepared submission
        // added above appears, and the personal plate disappears.
        app.tap("Technické služby Planá s.r.o.").waitForText("3P1 2345")
        for (text in listOf("Odevzdáváte za organizaci", "Připraveno", "20 kg", "2P9 8765", "02.05.2026")) {
            assertTrue("$text on ${app.texts()}", app.shows(text))
        }
        assertFalse(app.shows("1P2 3456"))

        // Only the backend's answer for the organization carries its prepared submission.
        app.back().waitForText(app.activity.getString(R.string.waste_prepared))
        val menu = app.activity.findViewById<Toolbar>(R.id.toolbar).menu
        val item = (0 until menu.size()).map(menu::getItem).first { it.title == profile }
        // The badge drawable appears on the profile icon once a prepared submission has been
        // loaded.
        assertTrue((item.actionView as ImageView).drawable is WasteProfileBadgeDrawable)
    }

    @Test
    fun phoneNeedsNineToFifteenDigits() {
        // Spaces and a leading + are accepted. Inputs with 12 and 9 digits pass, 6 digits are too
        // few, and a letter makes the check fail.
        assertTrue(EshopProfilFragment.isPhone("+420 777 123 456"))
        assertTrue(EshopProfilFragment.isPhone("777123456"))
        assertFalse(EshopProfilFragment.isPhone("777 123"))
        assertFalse(EshopProfilFragment.isPhone("+420 777 12a 456"))
    }

    /** Signs in at the stand-in and stores the session as NiaRepository.register does. */
    private fun signIn() {
        initAppContext(RuntimeEnvironment.getApplication())
        // Gets the login assertion first and then registers with it. A null body or a null
        // assertion fails the test at once.
        val login = CityguideClient.wastePublicInstance.niaLogin("${RC.nia.loginBaseUrl}login").execute().body()!!
        val registration = CityguideClient.wastePublicInstance.niaRegister(NiaRegReq(login.assertion!!)).execute().body()!!
        NiaPrefs.niaRegRes = registration
        // The token is taken from the registration, so both values are stored from one answer.
        NiaPrefs.niaJWTTokenRes = registration.body?.jwt
        CityguidePrefs.setNiaGdprAccepted()
        // Marking the rules as shown for this yard stops the rules screen from opening after
        // launch.
        WasteTextBlocksPrefs.markShown(WasteTextBlocksPrefs.RULES, "plana")
    }

    private fun AppDriver.field(hint: String) =
        views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    private fun AppDriver.saveButton(hint: String): View =
        (field(hint).parent as View).findViewById(R.id.eshopProfileInputSave)
}
