/*
 * An editor checker that does nothing with the editor it receives.
 */
package unnamed

object NoOpChecker : (CodeEditor) -> Unit {
    override fun invoke(editor: CodeEditor) {
    }
}
