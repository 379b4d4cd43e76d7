/*
 * Works out the licence state from a trial start day kept in the user settings, starts that trial
 * once, and shows the upgrade and key activation dialogs. Days are epoch days in the system time
 * zone, counted from the millis that AppClock gives. Each dialog reads its texts from its own
 * SettingsStore.
 */
package unnamed

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Hyperlink
import javafx.scene.control.TextInputDialog
import javafx.scene.layout.VBox
import javafx.stage.Window

import com.wisecoders.dbschema.sys.licensing.states.CommunityEvaluableState
import com.wisecoders.dbschema.sys.licensing.states.TrialState

open class LicenseState(private val licensed: Boolean) {
    fun isLicensed() = licensed
}

/** A trial that has ended: not licensed, and no new trial. */
class TrialEndedState : LicenseState(false)

object Licensing {
    /** Derived from the trial start day kept in the user settings. */
    fun state(): LicenseState {
        // No stored start means no trial has run yet.
        val stored = UserSettings[TrialService.START_KEY] ?: return CommunityEvaluableState()
        // A start that is not a number counts as an ended trial, and activate then refuses to
        // start a new one.
        val start = stored.toLongOrNull() ?: return TrialEndedState()
        // The end day is inclusive. A trial started on day 100 runs through day 113, which is 14
        // days.
        val end = start + TrialService.TRIAL_DAYS - 1
        // A start day later than today also falls outside the range and reads as ended.
        return if (Dates.today() in start..end) TrialState(end) else TrialEndedState()
    }
}

object TrialService {
    const val TRIAL_DAYS = 14L
    internal const val START_KEY = "trial.start"

    /** Starts the trial today, once. */
    fun activate() {
        // Acts only from the not-yet-started state, so a running or ended trial keeps its start
        // day.
        if (Licensing.state() is CommunityEvaluableState) {
            // Stored as the epoch day number, the form that state() parses.
            UserSettings[START_KEY] = Dates.today().toString()
        }
    }
}

object Dates {
    fun dayOf(millis: Long) = LocalDate.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).toEpochDay()

    /** The current day, by [AppClock]. */
    fun today() = dayOf(AppClock.instance().currentMillis())

    /**
     * A plain difference of epoch days: from 100 to 113 gives 13, and the result is negative when
     * to comes earlier.
     */
    fun daysBetween(from: Long, to: Long) = to - from
}

object Links {
    private val bundle = SettingsStore(Links::class, this)

    fun trialUrl() = bundle.text("trial.url")
}

enum class Edition { PRO }

/** Says that an action needs [edition] and offers the purchase link. */
class UpgradeDialog(private val window: Window?, private val edition: Edition) {
    private val bundle = SettingsStore(UpgradeDialog::class, this)

    fun showDialog() {
        Alert(Alert.AlertType.INFORMATION).apply {
            initOwner(window)
            title = bundle.text("title.text")
            headerText = bundle.text("needs.text", edition.name)
            val link = Hyperlink(bundle.text("purchase.text"))
            link.setOnAction { AppSupport.browse(window?.scene, bundle.text("purchase.url")) }
            dialogPane.content = VBox(link)
        }.show()
    }
}

/** Asks for a licence key and sends it to the licence server. */
class ActivationDialog(private val scene: Scene) {
    private val bundle = SettingsStore(ActivationDialog::class, this)

    fun showDialog() {
        val key = TextInputDialog().apply {
            initOwner(scene.window)
            title = bundle.text("title.text")
            headerText = bundle.text("key.text")
        }.showAndWait().orElse(null) ?: return
        when {
            key.isBlank() -> bundle.showMessage(scene, "emptyKey")
            // The key is trimmed only when sent; the blank check above already catches a key made
            // only of spaces.
            LicenseServer.activate(key.trim()) -> bundle.showMessage(scene, "keyAccepted")
            else -> bundle.showMessage(scene, "keyRefused")
        }
    }
}
