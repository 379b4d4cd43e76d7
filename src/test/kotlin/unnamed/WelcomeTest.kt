/*
 * Drives WelcomeScene end to end through its controls and UserSettings. It covers startup, trial
 * licensing against a movable AppClock, gated project opening, project creation, sample download
 * and UI scaling. All tests share the real home folder and settings, so clean() resets them before
 * each test and closeWindows() hides every window after it.
 */
package unnamed

import com.wisecoders.dbschema.sys.licensing.states.CommunityEvaluableState
import com.wisecoders.dbschema.sys.licensing.states.TrialState
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.DialogPane
import javafx.scene.control.MenuBar
import javafx.scene.control.TabPane
import javafx.scene.input.KeyCombination
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class WelcomeTest {
    private val day = 86_400_000L
    /**
     * A new temporary folder for each test instance holds the project files.
     */
    private val dir = Files.createTempDirectory("welcome").toFile()

    @BeforeEach
    fun clean() {
        // Resets the trial start, scale and samples URL, deletes the history and the samples
        // folder, and puts the clock back to real time.
        for (key in listOf(TrialService.START_KEY, "uiScale", "samples.url")) UserSettings[key] = null
        File(AppSupport.home(), "history.txt").delete()
        File(AppSupport.home(), "samples").deleteRecursively()
        AppClock.current = AppClock(System::currentTimeMillis)
    }

    @AfterEach
    fun closeWindows() = fx { Window.getWindows().toList().forEach { it.hide() } }

    private fun welcome(file: File? = null) = fx { WelcomeScene(Stage(), file) }

    /**
     * id is a CSS selector, either "#id" or ".class".
     */
    private fun click(scene: WelcomeScene, id: String) = fx { (scene.lookup(id) as Button).fire() }

    private fun shown(title: String) = Window.getWindows().any { (it as? Stage)?.title == title }

    /**
     * Alerts and other dialogs have a DialogPane as their root.
     */
    private fun dialogShown() = Window.getWindows().any { it.scene?.root is DialogPane }

    private fun log() = File(AppSupport.home(), "logs/program.log").readText()

    private fun today() = Dates.dayOf(System.currentTimeMillis())

    private fun project(name: String) = File(dir, name).apply { writeText("project $name") }

    @Test
    fun `start shows the header, the four tabs, the menus and the shortcuts`() {
        val scene = welcome()
        // The header is filled by refresh() once the startup task succeeds, so the test waits for
        // it.
        waitFor { (scene.lookup(".status") as StatusPane).text.isNotEmpty() }
        fx {
            assertEquals(listOf("newProject", "reopenProject", "licensing", "tutorials"), (scene.lookup("#tabPane") as TabPane).tabs.map { it.id })
            assertEquals(listOf("gitMenu", "viewMenu", "helpMenu"), (scene.lookup(".menu-bar") as MenuBar).menus.map { it.id })
            // Shortcut+O is Ctrl on most systems and Cmd on macOS.
            assertTrue(scene.accelerators.keys.containsAll(listOf(KeyCombination.valueOf("Shortcut+O"), KeyCombination.valueOf("F1"))))
        }
        assertTrue(log().contains("Welcome tab shown: newProject"))
    }

    @Test
    fun `the licence state follows the stored trial day and the clock`() {
        // With no stored trial start, the state is CommunityEvaluableState.
        assertTrue(Licensing.state() is CommunityEvaluableState)
        TrialService.activate()
        // A trial started today ends TRIAL_DAYS - 1 days later, counting today as its first day.
        assertEquals(today() + TrialService.TRIAL_DAYS - 1, (Licensing.state() as TrialState).expiresAt())
        // Moving the clock TRIAL_DAYS days ahead passes that last day, and activating again does
        // not restart the trial.
        AppClock.current = AppClock { System.currentTimeMillis() + TrialService.TRIAL_DAYS * day }
        assertFalse(Licensing.state().isLicensed())
        TrialService.activate()
        assertFalse(Licensing.state().isLicensed())
        AppClock.current = AppClock(System::currentTimeMillis)
        // A stored start in the future is not licensed either.
        UserSettings[TrialService.START_KEY] = (today() + 1).toString()
        assertFalse(Licensing.state().isLicensed())
    }

    @Test
    fun `the trial button starts the trial and the badge counts its days`() {
        val scene = welcome()
        click(scene, "#licensingActivateProTrial")
        assertTrue(Licensing.state() is TrialState)
        // Hides the dialogs the activation opened.
        fx { Window.getWindows().filter { it.scene?.root is DialogPane }.forEach { it.hide() } }
        fx {
            assertTrue(scene.lookup("#licensingActivateProTrial") == null)
            assertEquals("13 days left", (scene.lookup("#licensingTrialActive") as ActionButton).badge)
        }
        for ((left, badge) in listOf(0 to "ends today", 1 to "ends tomorrow")) {
            // Since a trial ends TRIAL_DAYS - 1 days after its start, these starts put the end at
            // today + left, which is today or tomorrow.
            UserSettings[TrialService.START_KEY] = (today() - TrialService.TRIAL_DAYS + 1 + left).toString()
            val next = welcome()
            assertEquals(badge, fx { (next.lookup("#licensingTrialActive") as ActionButton).badge })
        }
    }

    @Test
    fun `only a licensed state opens the startup file or a history entry`() {
        val file = project("a.txt")
        AppSupport.reopenHistory().add(file)
        val scene = welcome(file)
        // Without a licence, the startup file shows a dialog instead of opening.
        waitFor { dialogShown() }
        fx { Window.getWindows().filter { it.scene?.root is DialogPane }.forEach { it.hide() } }
        click(scene, ".history-entry")
        assertTrue(fx { dialogShown() })
        // Gives a wrongly opened project time to show before asserting that it did not.
        Thread.sleep(300)
        assertFalse(fx { shown("a.txt") })
        // Once the trial is licensed, the same history entry opens the project.
        TrialService.activate()
        click(scene, ".history-entry")
        waitFor { shown("a.txt") }
        assertTrue(log().contains("Welcome closed: projectOpened"))
    }

    @Test
    fun `a new project is written, opened and put first in the history`() {
        val old = project("old.txt")
        AppSupport.reopenHistory().add(old)
        val scene = welcome()
        val file = File(dir, "new.project")
        fx { (scene.lookup("#newProjectFile") as javafx.scene.control.TextField).text = file.path }
        click(scene, "#create")
        waitFor { shown("new.project") }
        assertEquals("", file.readText())
        // The new project comes before the older entry in the history.
        assertEquals(listOf(file.absoluteFile, old.absoluteFile), AppSupport.reopenHistory().entries().map { it.file() })
    }

    @Test
    fun `sample models download from the samples URL and a sample opens`() {
        val zip = File(dir, "samples.zip")
        ZipOutputStream(zip.outputStream()).use {
            // The entry sits in a sub-folder, and download() flattens it to shop.txt.
            it.putNextEntry(ZipEntry("samples/shop.txt"))
            it.write("shop".toByteArray())
        }
        // A file URI works as the samples URL and replaces the bundle's value.
        UserSettings["samples.url"] = zip.toURI().toString()
        val scene = welcome()
        click(scene, "#sampleModels")
        waitFor { Window.getWindows().any { it is ContextMenu } }
        fx { (Window.getWindows().first { it is ContextMenu } as ContextMenu).items.single().fire() }
        waitFor { shown("shop.txt") }
    }

    @Test
    fun `the UI scale menu keeps the scale and applies it`() {
        val scene = welcome()
        fx {
            // menus[1] is viewMenu, following the order checked in the first test.
            val menu = (scene.lookup(".menu-bar") as MenuBar).menus[1].items.first { it.id == "uiScaleMenu" } as javafx.scene.control.Menu
            menu.items.first { it.id == "uiScale150" }.fire()
        }
        assertEquals("150", UserSettings["uiScale"])
        assertEquals(ThemeManager.instance().stylesheets(), fx { scene.stylesheets.toList() })
        // The last stylesheet is a data URL. Its base64 payload is decoded and must contain the
        // scaled size.
        assertTrue(String(java.util.Base64.getDecoder().decode(scene.stylesheets.last().substringAfter(","))).contains("19.5px"))
    }

    @Test
    fun `F1 and the tutorials buttons browse their links`() {
        val scene = welcome()
        // F1 must browse the documentation link, and the quick tour button must browse its own
        // link. Both visits are logged.
        fx { scene.accelerators[KeyCombination.valueOf("F1")]!!.run() }
        click(scene, "#quickTour")
        assertTrue(log().contains("Browse: https://example.com/documentation"))
        assertTrue(log().contains("Browse: https://example.com/quick-tour"))
    }
}
