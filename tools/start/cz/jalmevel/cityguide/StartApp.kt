/*
 * Runs a scripted session from system properties: it launches with optional ids, then dispatches
 * each parsed step to the driver in order, each acting on the screen the previous one left. show
 * records a numbered screenshot and the visible texts, so screen-0 is the launch state and
 * screen-N follows step N.
 */
package cz.jalmevel.cityguide

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (tools/start.sh): launches the app under Robolectric against the backend
 * stand-in with the yard or venue id given as -Dyard / -Dvenue, then runs the steps of -Dsteps
 * ("tap:TEXT", "type:HINT=VALUE", "back", "wait:TEXT", separated by ";"). After the start and after
 * each step it prints the texts on screen and saves the screen as target/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.SCREEN)
class StartApp {
    @Test
    fun start() {
        // Blank ids become null, so -Dyard= acts as if unset.
        val app = AppDriver.launch(
            System.getProperty("yard")?.takeIf(String::isNotBlank),
            System.getProperty("venue")?.takeIf(String::isNotBlank)
        )
        show(app, 0, "start")
        // Empty entries are dropped, so "tap:OK;;back;" runs two steps, and an unset property runs
        // none.
        System.getProperty("steps").orEmpty().split(";").map(String::trim).filter(String::isNotEmpty)
            .forEachIndexed { index, step ->
                val (verb, arg) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                // Splitting at the first colon keeps later colons, so "wait:12:30" waits for
                // "12:30". A type step splits at the first "=", where a blank hint becomes null.
                // Unknown verbs fail the test.
                when (verb) {
                    "tap" -> app.tap(arg)
                    "type" -> arg.split("=", limit = 2).let { app.type(it[0].ifBlank { null }, it.getOrElse(1) { "" }) }
                    "back" -> app.back()
                    "wait" -> app.waitForText(arg)
                    else -> error("unknown step $step")
                }
                // The offset keeps step files from overwriting screen-0.
                show(app, index + 1, step)
            }
    }

    private fun show(app: AppDriver, index: Int, step: String) {
        // The printed path comes from the returned file.
        val file = app.screenshot(File("target/screen-$index.png"))
        println("== $step (${file.path})")
        app.texts().forEach { println("  $it") }
    }
}
