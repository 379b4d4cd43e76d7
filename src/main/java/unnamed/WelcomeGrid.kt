/*
 * Holds the welcome window's actions as public @UiAction methods. The actions store finds them by
 * name through reflection and runs any Task they return off the FX thread. Scale flags registered
 * at construction tick the current scale in a toggle menu. refresh() redraws the licence header
 * and re-evaluates every flag-bound control, and the startup task calls it after opening the
 * startup file. The companion keeps a listener list shared by all instances.
 */
package unnamed

import com.wisecoders.dbschema.sys.licensing.states.TrialState

import java.io.File
import java.util.Locale

import javafx.concurrent.Task
import javafx.scene.control.Alert
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.TextInputDialog
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser

import org.eclipse.jgit.api.Git

/** The welcome window's actions, its new-project pane and its startup. */
class WelcomeGrid(
    private val scene: WelcomeScene,
    private val bundle: SettingsStore,
    private val header: StatusPane,
    private val assignFile: Boolean,
    private val id: String,
) {
    /**
     * Controls built from this store look up methods by name. Renaming an action breaks both its
     * binding and its "<name>.text" key.
     */
    private val actions = SettingsStore(WelcomeGrid::class, this)

    init {
        // Each flag is named like its action, for example "uiScale150", so addToggleItems ticks
        // the item whose scale is current.
        for (scale in SCALES) actions.registerFlag("uiScale$scale") { ThemeManager.instance().scale() == scale }
    }

    fun actions() = actions

    /**
     * The project opens through the scene's store, so that store's progress bar tracks it.
     */
    fun newProjectPane() = NewProjectPane(scene, assignFile) { bundle.run(OpenProjectTask(scene, it)) }.withId(id)

    /** Opens [file], if any, through the licence check; then shows the purchase notice. */
    fun startupTask(file: File?): Task<*> = object : BackgroundTask() {
        // call() does nothing on the worker thread. succeeded() runs on the FX thread, so opening
        // and refreshing happen there.
        override fun call(): Any? = null

        override fun succeeded() {
            file?.let { scene.openModel(it) }
            refresh()
        }
    }

    fun refresh() {
        header.text = purchaseNotice().orEmpty()
        actions.refresh()
    }

    /** The header line for the licence state. */
    fun purchaseNotice(): String? = when (val state = Licensing.state()) {
        is TrialState -> actions.text("trialNotice.text", Dates.daysBetween(Dates.today(), state.expiresAt()).coerceAtLeast(0L).toString())
        else -> actions.text("proNotice.text")
    }

    /**
     * The link comes from "<name>.url", and a user setting can replace it.
     */
    private fun browse(name: String) = AppSupport.browse(scene, actions.text("$name.url"))

    @UiAction
    fun reopenModelChooseFile() {
        FileChooser().showOpenDialog(scene.window)?.let { scene.openModel(it) }
    }

    @UiAction
    fun quickTour() = browse("quickTour")

    @UiAction
    fun videoTour() = browse("videoTour")

    @UiAction
    fun documentation() = browse("documentation")

    @UiAction
    fun technicalSupport() = browse("technicalSupport")

    /**
     * Returns the Task so the handler runs it. It returns null when a dialog is cancelled or the
     * URL is empty.
     */
    @UiAction
    fun gitClone(): Task<*>? {
        val url = TextInputDialog().apply {
            initOwner(scene.window)
            headerText = actions.text("gitCloneUrl.text")
        }.showAndWait().orElse(null)?.trim() ?: return null
        if (url.isEmpty()) {
            actions.showMessage(scene, "gitCloneEmpty")
            return null
        }
        val folder = DirectoryChooser().showDialog(scene.window) ?: return null
        val target = File(folder, url.trimEnd('/').substringAfterLast('/').removeSuffix(".git"))
        return object : BackgroundTask() {
            // The clone runs on the worker thread, and close() releases the repository handle.
            override fun call(): Any? = Git.cloneRepository().setURI(url).setDirectory(target).call().close()

            override fun succeeded() = actions.showMessage(scene, "gitCloned", target.path)

            override fun failed() {
                // The base handling runs before the user sees the message. The message uses the
                // exception's text, or its toString when the text is null.
                super.failed()
                actions.showMessage(scene, "gitCloneFailed", exception.message ?: exception.toString())
            }
        }
    }

    @UiAction
    fun settings() = NetworkSettingsDialog(scene.window).showDialog()

    /**
     * The stored value is a string such as "150". Flag-bound menu items show the new scale only
     * after the next refresh.
     */
    private fun setScale(scale: Int) {
        UserSettings["uiScale"] = scale.toString()
        ThemeManager.instance().applyAll()
    }

    /**
     * Each scale method must match a value in SCALES, because the flag names are built from that
     * list.
     */
    @UiAction
    fun uiScale90() = setScale(90)

    @UiAction
    fun uiScale100() = setScale(100)

    @UiAction
    fun uiScale125() = setScale(125)

    @UiAction
    fun uiScale150() = setScale(150)

    @UiAction
    fun uiScale175() = setScale(175)

    @UiAction
    fun uiScale200() = setScale(200)

    @UiAction
    fun uiScale300() = setScale(300)

    /**
     * ChoiceDialog preselects the current value, and chosen runs only when OK returns a value.
     */
    private fun choose(key: String, current: String, choices: List<String>, chosen: (String) -> Unit) {
        ChoiceDialog(current, choices).apply {
            initOwner(scene.window)
            headerText = actions.text("$key.text")
        }.showAndWait().ifPresent(chosen)
    }

    /** The languages the bundles ship, used from the next start. */
    @UiAction
    fun language() {
        // The resource name is relative, so it resolves in WelcomeGrid's package. "en" is always
        // offered.
        val languages = listOf("en") + Locale.getISOLanguages().filter { WelcomeGrid::class.java.getResource("WelcomeScene_$it.properties") != null }
        // The locale is read when a bundle is created, which is why the change needs a restart.
        choose("languageChoose", SettingsStore.locale().language, languages) {
            UserSettings["language"] = it
            actions.showMessage(scene, "languageRestart")
        }
    }

    @UiAction
    fun theme() {
        // The theme applies at once to every window ThemeManager tracks.
        choose("themeChoose", ThemeManager.instance().theme(), ThemeManager.instance().themes()) {
            UserSettings["theme"] = it
            ThemeManager.instance().applyAll()
        }
    }

    @UiAction
    fun outputLogs() {
        val log = File(AppSupport.home(), "logs/program.log")
        if (log.exists()) OpenProjectTask.showText(log.name, log.readText()) else actions.showMessage(scene, "noLogs")
    }

    /** Registers a licence key on this machine. */
    @UiAction
    fun intabulare() = ActivationDialog(scene).showDialog()

    /** Removes this machine's licence registration; no key was ever accepted, so there is none. */
    @UiAction
    fun detabulare() = actions.showMessage(scene, "noRegistration")

    @UiAction
    fun aboutDialog() {
        // MessageFormat fills {0} with the Java version and {1} with the JavaFX version.
        Alert(Alert.AlertType.INFORMATION).apply {
            initOwner(scene.window)
            title = actions.text("aboutDialog.text")
            headerText = AppInfo.title() + " " + AppInfo.version()
            contentText = actions.text("about.text", System.getProperty("java.version"), System.getProperty("javafx.version"))
        }.show()
    }

    companion object {
        private val SCALES = listOf(90, 100, 125, 150, 175, 200, 300)
        /**
         * Listeners are never removed and are called in the order they were registered. The list
         * is not synchronized.
         */
        private val listeners = mutableListOf<(AppEvent) -> Unit>()

        fun listen(listener: (AppEvent) -> Unit) {
            listeners += listener
        }

        fun fire(event: AppEvent) = listeners.forEach { it(event) }
    }
}
