/*
 * Checks Groovy script text for syntax errors on a background thread and marks the first one in
 * the editor. check skips text it has already seen and clears errors for blank text. It resolves a
 * class loader, then queues the parse on a single shared worker thread. The result returns through
 * Platform.runLater and is shown only if no newer request has started, which requestId tracks.
 */
package unnamed

import groovy.lang.Binding
import groovy.lang.GroovyShell
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javafx.application.Platform
import org.apache.logging.log4j.LogManager
import org.codehaus.groovy.control.MultipleCompilationErrorsException
import org.codehaus.groovy.control.messages.SyntaxErrorMessage
import org.codehaus.groovy.syntax.SyntaxException

class GroovySyntaxChecker(private val settingsProvider: SettingsProvider) : (CodeEditor) -> Unit {
    private var lastText: String? = null
    private var requestId = 0L

    override fun invoke(editor: CodeEditor) = check(editor)

    fun check(editor: CodeEditor) {
        val text = editor.text()
        // lastText is set before parsing, so retrying the same text never parses again.
        if (text == lastText) {
            return
        }
        lastText = text
        if (text.isBlank()) {
            // A parse still running is outdated too.
            requestId++
            editor.clearErrors()
            return
        }
        val file = settingsProvider.current.file
        val classLoader = resolveClassLoader()
        // Each request gets a new id. If ids 5 and 6 are issued in quick succession, 5's result
        // arrives after requestId is 6 and is dropped.
        val id = ++requestId
        executor.execute {
            val error = parse(text, file, classLoader)
            Platform.runLater {
                if (id == requestId) {
                    showSyntaxError(editor, error)
                }
            }
        }
    }

    /**
     * Uses the class loader of the connected session's driver. If there is no connector, the
     * session is null or connecting throws, it falls back to this class's own loader, and the
     * exception is only logged.
     */
    private fun resolveClassLoader(): ClassLoader {
        try {
            if (settingsProvider.hasConnector()) {
                val connector = settingsProvider.connector
                if (connector != null) {
                    val session = ConnectorRegistry.sessionFor(connector.dbId).connect(connector)
                    if (session != null) {
                        return session.driver()::class.java.classLoader
                    }
                }
            }
        } catch (ex: Exception) {
            logger.debug(ex)
        }
        return GroovySyntaxChecker::class.java.classLoader
    }

    private fun showSyntaxError(editor: CodeEditor, error: SyntaxException?) {
        editor.clearErrors()
        // Groovy positions are 1-based, so a non-positive value means the position is unknown and
        // no marker is drawn.
        if (error == null || error.startLine <= 0 || error.startColumn <= 0) {
            return
        }
        val line = error.startLine - 1
        val column = error.startColumn - 1
        // The marker spans at least one column. For example, startColumn 4 with endColumn 0 gives
        // column 3 and end 4.
        val end = (error.endColumn - 1).coerceAtLeast(column + 1)
        editor.markError(line, column, end, error.localizedMessage, false)
    }

    companion object {
        private val logger = LazyLogger(LogManager.getLogger(loggerName(this::class.java)))
        /**
         * One thread shared by all instances runs the parses one at a time, in the order they were
         * submitted.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory("groovy-syntax-check"))

        fun parse(text: String, scriptFile: File?, classLoader: ClassLoader): SyntaxException? {
            return try {
                GroovyShell(classLoader, Binding().apply { setVariable("sql", null) }, CompilerOptions(scriptFile))
                    .parse(text)
                null
            } catch (ex: MultipleCompilationErrorsException) {
                firstSyntaxError(ex)
            } catch (ex: Throwable) {
                logger.debug(ex)
                null
            }
        }

        /**
         * Returns the cause of the first SyntaxErrorMessage and skips other message kinds. Returns
         * null if there is none.
         */
        private fun firstSyntaxError(ex: MultipleCompilationErrorsException): SyntaxException? {
            val collector = ex.errorCollector
            for (index in 0 until collector.errorCount) {
                val message = collector.getError(index)
                if (message is SyntaxErrorMessage) {
                    return message.cause
                }
            }
            return null
        }
    }
}
