/*
 * Starts the JavaFX program. The launch passes its arguments to App, which records the host
 * services, applies the proxy settings and opens the welcome scene, with the first argument as a
 * file if one is given. AppContext holds a single session per program, and that session exits the
 * whole program once the welcome window reports it has closed.
 */
package unnamed

import java.io.File

import javafx.application.Application
import javafx.application.Platform
import javafx.stage.Stage

import org.apache.logging.log4j.LogManager

class App : Application() {
    override fun start(stage: Stage) {
        AppSupport.hostServices = hostServices
        NetworkSettingsDialog.applyProxy()
        WelcomeScene(stage, parameters.raw.firstOrNull()?.let(::File))
    }
}

fun main(args: Array<String>) = Application.launch(App::class.java, *args)

object AppInfo {
    fun title() = "Program"

    // Falls back to 1.0.0 when the package or its manifest gives no implementation version.
    fun version(): String = AppInfo::class.java.`package`?.implementationVersion ?: "1.0.0"
}

object SystemInfo {
    fun isMacOs() = System.getProperty("os.name").startsWith("Mac")
}

enum class AppEvent { WELCOME_CLOSE }

/** The source of the current time, replaceable by tests. */
class AppClock(private val millis: () -> Long) {
    fun currentMillis() = millis()

    companion object {
        // Volatile, so a clock swapped in on another thread is seen by the next instance() call.
        @Volatile
        internal var current = AppClock(System::currentTimeMillis)

        fun instance() = current
    }
}

/** The user's session: it ends, and the program with it, when the welcome window closes. */
class AppContext private constructor() {
    private var started = false

    fun start() {
        // A repeat call returns here, so the welcome listener is added only once.
        if (started) return
        started = true
        LOG.log { "Session started" }
        WelcomeGrid.listen {
            if (it == AppEvent.WELCOME_CLOSE) {
                LOG.log { "Session ended" }
                Platform.exit()
            }
        }
    }

    companion object {
        private val LOG = LazyLogger(LogManager.getLogger(loggerName(AppContext::class.java)))
        private val SESSION = AppContext()

        fun session() = SESSION
    }
}
