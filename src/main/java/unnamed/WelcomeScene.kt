/*
 * Builds and shows the start window: a header with a progress bar, a menu bar, and four tabs for
 * new projects, reopen history, licensing and tutorials, then runs the startup task for the given
 * file. Methods marked @UiAction share names with buttons created from the bundle, such as
 * licensingPurchase. Sample models go through startSampleTask, which either shows the menu at once
 * or returns a SampleDownloadTask that calls showSampleMenu when it succeeds. Opening a model
 * checks the license first, and closing is logged once with the elapsed time, whichever way the
 * stage goes away.
 */
package unnamed

import com.wisecoders.dbschema.sys.licensing.states.CommunityEvaluableState
import com.wisecoders.dbschema.sys.licensing.states.TrialState

import java.io.File

import javafx.concurrent.Task
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.geometry.Side
import javafx.scene.Node
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuBar
import javafx.scene.control.TabPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Stage

import org.apache.logging.log4j.LogManager

class WelcomeScene(stage: Stage, private val file: File?) : SizedScene(VBox(), 1050.0, 700.0) {
    internal val bundle = SettingsStore(WelcomeScene::class, this)
    private val header = StatusPane()

    private val welcomeGrid = WelcomeGrid(
        scene = this,
        bundle = bundle,
        header = header,
        assignFile = true,
        id = "welcomeGrid"
    )
    /**
     * The sample-models button clicked most recently; while it is null, sampleModels returns null
     * and no menu appears.
     */
    private var sampleNode: Node? = null
    /**
     * Both callbacks go through the scene, so a file picked from history still passes the license
     * check in openModel.
     */
    private val reopenHistory = ReopenHistoryPane(
        history = AppSupport.reopenHistory(),
        openModelChooserAction = { runReopenModelChooser() },
        openModelFileAction = { file -> openModelFile(file) }
    )

    private val tabPane = TabPane().withId("tabPane")
    private val licensingColumn = ButtonColumn()


    internal fun openModel(file: File) {
        LOG.log { "> reopenHistoryFile" }
        // Only a licensed state runs the open task; otherwise the upgrade dialog for the PRO
        // edition appears and the file is not opened.
        if (Licensing.state().isLicensed()) {
            bundle.run(OpenProjectTask(this, file))
        } else {
            UpgradeDialog(window, Edition.PRO).showDialog()
        }
    }

    private val newProjectGrid: NewProjectPane
    private val newProjectTab: WelcomeTab
    /**
     * Read once at construction; logWelcomeClosed measures elapsed time from this value.
     */
    private val openedAtMillis = AppClock.instance().currentMillis()
    /**
     * Set by the first logWelcomeClosed call, so the close is logged only once.
     */
    private var closeLogged = false
    /**
     * Last notice written to the log, so the same notice is not logged twice in a row.
     */
    private var lastPurchaseNotice: String? = null

    fun getSampleLoader(): SampleLauncher = sampleLoader

    private fun runReopenModelChooser() {
        // The handler is looked up by name; if none is registered, the ?. call skips it and
        // nothing happens.
        welcomeGrid.actions().handler("reopenModelChooseFile")?.handle(ActionEvent())
    }

    private fun openModelFile(file: File) {
        openModel(file)
    }

    /**
     * Clears and rebuilds the column, so repeated calls do not stack buttons, and apply returns
     * the column itself so init can hand it to the licensing tab. A trial state adds a badge
     * showing the days left, a community-evaluable state adds the trial activation button, and any
     * other state adds neither; the purchase, activate and iso27001 buttons are added in every
     * case.
     */
    private fun fillLicensingColumn() = licensingColumn.apply {
        children.clear()
        val lic = Licensing.state()
        if (lic is TrialState) {
            add(bundle.createButton("licensingTrialActive", trialBadgeTextFor(lic)).apply { styleClass.add("main") })
        } else if (lic is CommunityEvaluableState) {
            add(bundle.createButton("licensingActivateProTrial").apply { styleClass.add("main") })
        }
        add(bundle.createButton("licensingPurchase"))
        add(bundle.createButton("licensingActivatePro"))
        add(bundle.createButton("iso27001"))
    }

    private fun registerShortcuts() {
        // Bundle shortcuts go in first, so on a shared key combination the welcomeGrid action's
        // entry replaces it, because putAll overwrites existing keys.
        for (store in listOf(bundle, welcomeGrid.actions())) {
            accelerators.putAll(store.shortcuts())
        }
    }

    /**
     * Refreshes the licensing buttons, reopen history, grid and bundle, then logs the purchase
     * notice only if it changed.
     */
    override fun onDispose() {
        fillLicensingColumn()
        reopenHistory.reload()
        welcomeGrid.refresh()
        bundle.refresh()
        logPurchaseNotice()
    }

    /**
     * Selects the new-project tab and resets its grid before moving focus to its first field and
     * to the window.
     */
    private fun showNewProjectTab() {
        tabPane.selectionModel.select(newProjectTab)
        newProjectGrid.reset()
        newProjectGrid.focusFirst()
        window.requestFocus()
    }

    private fun logPurchaseNotice() {
        // A null notice returns without clearing lastPurchaseNotice, so a notice that disappears
        // and comes back unchanged is not logged again.
        val notice = welcomeGrid.purchaseNotice() ?: return
        if (notice != lastPurchaseNotice) {
            lastPurchaseNotice = notice
            LOG.log { "Welcome purchase shown: $notice" }
        }
    }

    fun logWelcomeClosed(reason: String) {
        // Both the close request and the stage hiding can call this; only the first reason is
        // kept.
        if (closeLogged) {
            return
        }
        closeLogged = true
        // Integer division truncates: opened at 10000 ms and closed at 75900 ms gives 65900 / 1000
        // = 65 s.
        val elapsedSeconds = (AppClock.instance().currentMillis() - openedAtMillis) / 1000
        LOG.log { "Welcome closed: $reason, ${elapsedSeconds}s" }
    }

    /**
     * The first lambda switches to the new-project tab; the second anchors a sample request at the
     * given node with no offset and runs a task only when a download is needed, since null means
     * the menu is already showing.
     */
    private val sampleLoader = SampleLauncher(
        { showNewProjectTab() },
        { node, callback ->
            startSampleTask(SampleRequest(node, 0.0, 0.0, callback))?.let { bundle.run(it) }
        }
    )

    @UiAction
    fun sampleModels(): Task<*>? {
        // The menu hangs from the bottom of the last clicked sample-models button, shifted 80 px
        // right and 30 px up.
        val anchor = sampleNode ?: return null
        return startSampleTask(
            SampleRequest(
                anchor = anchor,
                offsetX = 80.0,
                offsetY = -30.0,
                callback = {}
            )
        )
    }

    /**
     * The flag name matches the predicate registered in init, which is true only in the
     * community-evaluable state.
     */
    @UiAction(flag = "flagCanActivateTrial")
    fun licensingActivateProTrial() {
        TrialService.activate()
        bundle.showMessage(this, "licensingProTrialActivated")
    }

    @UiAction
    fun licensingTrialActive() {
        AppSupport.browse(this, Links.trialUrl())
    }

    private fun trialBadgeTextFor(state: TrialState): String {
        // Days from today to expiry, clamped at zero so an expired trial reads as today rather
        // than a negative count; 1 picks the tomorrow text and 5 passes "5" to the days text.
        val days = Dates.daysBetween(Dates.dayOf(AppClock.instance().currentMillis()), state.expiresAt())
            .coerceAtLeast(0L)
        return when (days) {
            0L -> bundle.text("badgeToday.text")
            1L -> bundle.text("badgeTomorrow.text")
            else -> bundle.text("badgeDays.text", days.toString())
        }
    }

    @UiAction
    fun licensingActivatePro() {
        ActivationDialog(this).showDialog()
    }

    @UiAction
    fun licensingPurchase() {
        AppSupport.browse(this, bundle.text("licensingPurchase.url"))
    }

    @UiAction
    fun iso27001() {
        AppSupport.browse(this, bundle.text("iso27001.url"))
    }

    // Opens the sample menu right away when samples are present, otherwise returns a task that downloads them first.
    private fun startSampleTask(request: SampleRequest): Task<*>? {
        // When samples are already local, the menu shows now and null is returned, so callers have
        // no task to run.
        if (SampleModels.isAvailable()) {
            showSampleMenu(request)
            return null
        }

        return SampleDownloadTask(this, request)
    }

    internal fun showSampleMenu(request: SampleRequest) {
        // Picking a sample runs the request's callback first, then opens that file as a project
        // through the bundle.
        val items = SampleModels.menuItems(SampleModels.localFiles()) { file ->
            request.callback()
            bundle.run(OpenProjectTask(this, file))
        }
        // With no local sample files, no menu is shown.
        if (items.isEmpty()) return
        ContextMenu().apply {
            styleClass.addAll("font-welcome", "font-xl")
            this.items.addAll(items)
            show(request.anchor, Side.BOTTOM, request.offsetX, request.offsetY)
        }
    }

    /**
     * Two such buttons exist: one in the new-project grid and a main-styled one in the tutorials
     * tab, so the one clicked last becomes the anchor.
     */
    private fun createSampleModelsItem(asMain: Boolean = false): ActionButton {
        return bundle.createButton("sampleModels$").apply {
            if (asMain) {
                styleClass.add("main")
            }
            // The original handler is captured and wrapped, so sampleNode already holds this
            // button when that handler runs.
            val handler = onAction
            onAction = EventHandler {
                // remembered as the anchor for the sample menu
                sampleNode = this
                handler?.handle(it)
            }
        }
    }

    init {
        // A style id, when the bundle has one, styles the stage and becomes the root's id, so
        // stylesheets can select it.
        val styleId = bundle.styleId()
        if (styleId != null) {
            StageStyles.applyStyleId(stage, styleId)
            root.id = styleId
        }
        val box = root as VBox
        val progressBar = TaskProgressBar().withId("progressBar")
        bundle.bindProgressBar(progressBar)
        NodeVisibility.bindManaged(progressBar)
        NodeVisibility.bindManaged(header)
        bundle.registerFlag("flagCanActivateTrial") { Licensing.state() is CommunityEvaluableState }
        bundle.refresh()
        stylesheets.addAll(ThemeManager.instance().stylesheets())
        AppContext.session().start()
        val headerBox = HBox().withSpacing(3.0).withPadding(20.0).withChildren(
            bundle.createNode("sloganLogo"),
            Spacer(),
            VBox().withSpacing().withAlignment(Pos.CENTER).withChildren(header, progressBar),
            Spacer(),
            bundle.createNode("dbschemaLogo")
        )
        headerBox.styleClass.add("header")
        // newProjectGrid and newProjectTab have no initializer and are assigned here; the grid
        // gets a plain sample-models button.
        newProjectGrid = welcomeGrid.newProjectPane().withButton(createSampleModelsItem(), true)
        newProjectTab = WelcomeTab(bundle, "newProject", newProjectGrid)
        val reopenProjectTab = WelcomeTab(bundle, "reopenProject", reopenHistory)
        val licensingTab = WelcomeTab(
            bundle,
            "licensing",
            fillLicensingColumn())
        val tutorialsTab = WelcomeTab(
            bundle,
            "tutorials",
            ButtonColumn().apply {
                add(welcomeGrid.actions().createButton("quickTour$"))
                add(createSampleModelsItem(true))
                add(welcomeGrid.actions().createButton("videoTour$"))
                add(welcomeGrid.actions().createButton("documentation$"))
            })
        // Equal minimum and maximum heights pin every tab header to 70 px.
        tabPane.tabMinHeight = 70.0
        tabPane.tabMaxHeight = 70.0
        tabPane.tabs.addAll(newProjectTab, reopenProjectTab, licensingTab, tutorialsTab)

        val history = AppSupport.reopenHistory().entries()
        // history entries whose file no longer exists on disk
        val missingFiles = history.count { !it.file().exists() }
        // Needs a license and at least one history entry that still exists: 5 entries with 2
        // missing gives 5 > 2 and selects the reopen tab, while 3 entries all missing gives 3 > 3,
        // false, leaving the first tab, new project, selected.
        if (Licensing.state().isLicensed() && history.size > missingFiles) {
            tabPane.selectionModel.select(reopenProjectTab)
        }
        LOG.log { "Reopen history: ${history.size} entries, $missingFiles missing" }
        // Logged before the listener is attached, so the first tab is reported here and the
        // listener reports only later switches.
        LOG.log { "Welcome tab shown: ${tabPane.selectionModel.selectedItem?.id}" }

        tabPane.selectionModel.selectedItemProperty().addListener { _, _, newTab ->
            if (newTab != null) {
                LOG.log { "Welcome tab switched: ${newTab.id}" }
            }
        }

        registerShortcuts()

        val uiScaleMenu = welcomeGrid.actions().createMenu("uiScaleMenu")
        uiScaleMenu.addToggleItems(
            welcomeGrid.actions(),
            "uiScale90", "uiScale100", "uiScale125", "uiScale150", "uiScale175", "uiScale200", "uiScale300"
        )
        val viewMenu = bundle.createMenu("viewMenu")
        viewMenu.items.addAll(uiScaleMenu)
        viewMenu.addItems(welcomeGrid.actions(), "language", "theme")

        val menuBar = MenuBar()
        menuBar.menus.addAll(
            bundle.createMenu("gitMenu").addItems(
                welcomeGrid.actions(), "gitClone", "separator", "settings"
            ),
            viewMenu,
            bundle.createMenu("helpMenu")
                .addItems(welcomeGrid.actions(), "documentation", "quickTour", "videoTour")
                .addItems(
                    welcomeGrid.actions(),
                    "separator", "technicalSupport", "outputLogs",
                    "separator", "intabulare", "detabulare",
                    "separator", "aboutDialog"
                )
        )
        if (SystemInfo.isMacOs()) {
            menuBar.isUseSystemMenuBar = true
        }
        VBox.setVgrow(tabPane, Priority.ALWAYS)
        val titleBar = TitleBar(stage, menuBar)
        val content = VBox().withStyleClass("welcome").withChildren(headerBox, tabPane)
        VBox.setVgrow(content, Priority.ALWAYS)
        box.children.addAll(titleBar, content)
        fitToScreen()
        stage.title = AppInfo.title()
        stage.scene = this
        stage.icons.addAll(
            ImageResources.of("icons/DbSchema32.png").image(),
            ImageResources.of("icons/DbSchema48.png").image(),
            ImageResources.of("icons/DbSchema64.png").image(),
            ImageResources.of("icons/DbSchema128.png").image()
        )
        // A close request logs appClosed first; when the stage then stops showing, closeLogged
        // keeps projectOpened from being logged as well.
        stage.setOnCloseRequest {
            logWelcomeClosed("appClosed")
            WelcomeGrid.fire(AppEvent.WELCOME_CLOSE)
        }
        // Any hide that follows no close request is logged with the projectOpened reason.
        stage.showingProperty().addListener { _, _, showing ->
            if (!showing) {
                logWelcomeClosed("projectOpened")
            }
        }
        stage.show()
        stage.toFront()
        // The startup task runs only after the stage is shown and brought to front, and it gets
        // the constructor's file, which may be null.
        bundle.run(welcomeGrid.startupTask(file))
    }

    companion object {
        private val LOG = LazyLogger(LogManager.getLogger(loggerName(Companion::class.java)))
    }
}
