/*
 * Downloads sample models in the background, then shows the sample menu for the saved request, or
 * on failure offers a retry or the network settings.
 */
package unnamed

import javafx.scene.control.ButtonBar.ButtonData

internal class SampleDownloadTask(
    private val owner: WelcomeScene,
    private val request: SampleRequest
) : BackgroundTask() {

    override fun call(): Any? = SampleModels.download()

    override fun succeeded() {
        owner.showSampleMenu(request)
    }

    override fun failed() {
        super.failed()
        when (owner.bundle.confirm(owner, "retryDownloadSamplesDialog").buttonData()) {
            // A new task is built for the retry because a JavaFX Task can run only once.
            ButtonData.YES -> owner.bundle.run(SampleDownloadTask(owner, request))
            ButtonData.APPLY -> NetworkSettingsDialog(owner.window).showDialog()
            else -> {}
        }
    }
}
