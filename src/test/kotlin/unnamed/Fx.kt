/*
 * Runs code on the JavaFX thread for tests and waits for its result, and polls a condition there
 * until it holds.
 */
package unnamed
import javafx.application.Platform
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
/**
 * runCatching absorbs the error when the toolkit is already running. Turning off implicit exit
 * keeps the FX thread alive after tests hide their last window.
 */
private val started = runCatching { Platform.startup {} }.also { Platform.setImplicitExit(false) }
fun <T> fx(block: () -> T): T {
    // Touching started makes sure startup has run before work is queued.
    started
    val result = CompletableFuture<T>()
    // An exception from block completes the future with that exception, so get() rethrows it
    // wrapped in an ExecutionException.
    Platform.runLater { runCatching(block).fold(result::complete, result::completeExceptionally) }
    // Waiting longer than 10 seconds throws a TimeoutException.
    return result.get(10, TimeUnit.SECONDS)
}

/** Waits until [condition], checked on the FX thread, holds. */
fun waitFor(condition: () -> Boolean) {
    // Polls every 50 ms for up to 10 seconds, then fails with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!fx(condition)) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
