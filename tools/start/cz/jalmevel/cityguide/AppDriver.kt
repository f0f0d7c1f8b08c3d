/*
 * Wraps a Robolectric controller for MainActivity so that tests act on the UI by the texts a user
 * sees. Views are gathered from the activity window and from every dialog that is still showing.
 * The last of these roots counts as the top window for tap and type, while texts reads all of
 * them. Every action (tap, type, back) ends in settle, which keeps idling the main looper until
 * the visible texts stop changing, so results that background requests post to the main thread are
 * on screen before the next step. Tests call launch first to get an instance and finish after each
 * test.
 */
package cz.jalmevel.cityguide

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cz.jalmevel.backend.Backend
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteTextBlocksPrefs
import cz.jalmevel.cityguide.utils.WasteVehiclePrefs
import cz.jalmevel.cityguide.utils.WasteYardCache
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Drives the app under Robolectric the way a user does: starts the backend stand-in, launches
 * [MainActivity] with a yard or venue id, reads the texts on screen, taps and types by the texts
 * a user sees, and saves the screen as a PNG. Used by the start command and by the tests.
 */
class AppDriver private constructor(val controller: ActivityController<MainActivity>) {

    val activity: MainActivity get() = controller.get()

    /** The root views on screen: the activity, then the dialogs shown above it. */
    private fun roots(): List<View> =
        listOf(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter(Dialog::isShowing).mapNotNull { it.window?.decorView }

    /** [root] and all the views inside it; by default those of the top window. */
    fun views(root: View = roots().last()): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
        else listOf(root)

    /**
     * isShown checks only visibility and attachment, so the size check also drops views laid out
     * to zero width or height.
     */
    private fun View.shown(): Boolean = isShown && width > 0 && height > 0

    /** The texts shown on every window, top to bottom. */
    fun texts(): List<String> = roots().flatMap { views(it) }
        .filter { it.shown() && it is TextView && it !is EditText }
        .map { (it as TextView).text.toString().trim() }
        .filter(String::isNotEmpty)

    /**
     * Matches part of any text, so shows("hours") is true when a line reads "Opening hours today".
     */
    fun shows(text: String) = texts().any { it.contains(text) }

    /** Runs the main looper (and [time] of its clock) until [condition] holds, for 10 s at most. */
    fun waitFor(what: String = "the screen", time: Duration = Duration.ZERO, condition: () -> Boolean = { true }): AppDriver {
        // The 10 s limit is wall-clock time, because results come from real threads; the looper's
        // own clock moves only through idleFor.
        val deadline = System.currentTimeMillis() + 10_000
        // Moves the paused looper clock forward once by [time] and runs the tasks that fall due.
        // The default Duration.ZERO runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(time)
        while (true) {
            settle()
            if (condition()) return this
            // On timeout this throws IllegalStateException and lists what is on screen, so a
            // failing test shows where it got stuck.
            check(System.currentTimeMillis() < deadline) { "waited in vain for $what; on screen: ${texts()}" }
            Thread.sleep(20)
        }
    }

    /**
     * The quoted text goes into the timeout message.
     */
    fun waitForText(text: String) = waitFor("\"$text\"") { shows(text) }

    /** Lets the background requests finish and their results reach the screen. */
    fun settle(): AppDriver {
        // quiet counts the rounds in a row whose joined texts match the round before. Ten such
        // rounds, about 150 ms of sleep with no change, end the loop.
        var quiet = 0
        var last = ""
        // After 5 s the loop ends without error even if the texts keep changing. For example, a
        // change in round 3 resets quiet, so at least 13 rounds run.
        val deadline = System.currentTimeMillis() + 5_000
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            // idle runs only the tasks already due and leaves delayed ones pending.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
            val now = texts().joinToString("|")
            quiet = if (now == last) quiet + 1 else 0
            last = now
        }
        return this
    }

    /** Clicks the view on the top window whose text or description is [text], or its clickable parent. */
    fun tap(text: String): AppDriver {
        // An exact match on the trimmed text or the content description wins over a partial match.
        // Views are searched depth first from the top window's root. So tap("OK") picks "OK" even
        // when "OK, later" comes earlier in the layout.
        val target = views().filter { it.shown() }.firstOrNull {
            (it as? TextView)?.text?.toString()?.trim() == text || it.contentDescription?.toString() == text
        } ?: views().filter { it.shown() }.firstOrNull { (it as? TextView)?.text?.contains(text) == true }
            ?: error("nothing shows \"$text\"; on screen: ${texts()}")
        var view: View = target
        // Climbs to the nearest clickable ancestor, such as the row that holds a label. If none is
        // clickable, it stops at the root and clicks that.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        // Only the view that would be clicked is checked; a disabled control fails the test
        // instead of being ignored.
        check(view.isEnabled) { "\"$text\" is disabled" }
        view.performClick()
        return settle()
    }

    /** Types [value] into the field hinted [hint], or the only field when [hint] is null. */
    fun type(hint: String?, value: String): AppDriver {
        // Only shown fields of the top window count, and hints are compared exactly. A null hint
        // takes the first field found.
        val fields = views().filter { it.shown() && it is EditText }.map { it as EditText }
        val field = fields.firstOrNull { hint == null || it.hint?.toString() == hint }
            ?: error("no field \"$hint\"; fields: ${fields.map { it.hint }}")
        // Focus is set before the text, in the order a user's tap and typing give.
        field.requestFocus()
        field.setText(value)
        return settle()
    }

    /** Signs in from the yard's button: the consent dialog when asked, then the NIA sign-in stand-in. */
    fun signIn(): AppDriver {
        // The label comes from resources, so it follows the Czech locale of SCREEN.
        tap(activity.getString(R.string.waste_sign_in))
        // The consent dialog is expected only while it has not been accepted. The driver waits for
        // its title before tapping the agree button.
        if (!CityguidePrefs.isNiaGdprAccepted()) waitForText("Zpracování osobních údajů").tap("Souhlasím")
        return waitFor("the sign-in") { NiaPrefs.currentOwner() != null }
    }

    fun back(): AppDriver {
        // Going through the dispatcher lets registered back callbacks handle the press before the
        // activity's default.
        activity.onBackPressedDispatcher.onBackPressed()
        return settle()
    }

    /** Saves the activity, with the dialogs drawn over it, as a PNG. */
    fun screenshot(file: File): File {
        val root = activity.window.decorView
        // The bitmap has the activity window's size. Dialog parts outside that area are clipped,
        // and a window not yet laid out (zero size) makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().forEach { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 does not change the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    companion object {
        /** Czech, as the app's users, on a tall screen, so that whole lists are laid out and their texts can be read. */
        const val SCREEN = "cs-w400dp-h3000dp"

        /**
         * Stops the backend stand-in and empties the stores that keep their SharedPreferences for
         * the whole Robolectric sandbox, so the next test starts signed out with nothing stored.
         */
        fun finish() {
            Backend.stop()
            // Reads the hidden field that Kotlin creates for a lazy property named prefs. Each
            // store must declare prefs by lazy, or getDeclaredField throws. A store whose
            // preferences were never opened is skipped rather than created, and commit clears the
            // rest before the next test starts.
            listOf(NiaPrefs, CityguidePrefs, WasteYardCache, WasteTextBlocksPrefs, WasteVehiclePrefs).forEach { store ->
                val delegate = store.javaClass.getDeclaredField("prefs\$delegate").apply { isAccessible = true }
                (delegate.get(store) as Lazy<*>).takeIf(Lazy<*>::isInitialized)
                    ?.let { (it.value as SharedPreferences).edit().clear().commit() }
            }
        }

        /** Starts the backend stand-in afresh (unless not [withBackend]) and launches the app with the given ids. */
        fun launch(yardId: String? = null, venueId: String? = null, withBackend: Boolean = true): AppDriver {
            // With withBackend false nothing is started, and requests go to whatever is listening
            // on that port, if anything.
            if (withBackend) Backend.start(Backend.port())
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_YARD_ID, yardId)
                .putExtra(MainActivity.EXTRA_VENUE_ID, venueId)
            // setup() takes the activity through create, start, resume and visible. The settle
            // afterwards lets the first requests show their results.
            return AppDriver(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).settle()
        }
    }
}
