/*
 * Checks that a CodeEditor's syntax checker styles the faulty character as "error" and clears the
 * style once the text is fixed. The JSON checker is tested directly, and the Groovy checker with
 * an in-memory H2 connector.
 */
package unnamed

import org.fxmisc.richtext.CodeArea
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test

class CheckerTest {
    /**
     * The editor is built on the FX thread with the checker in its context.
     */
    private fun editor(checker: (CodeEditor) -> Unit) = fx { CodeEditor(EditorContext(checker), false) }

    private fun CodeEditor.area() = lookup(".styled-text-area") as CodeArea

    /** The (line, column) of each character styled as an error. */
    private fun CodeEditor.marks() = area().let { area ->
        area.paragraphs.indices.flatMap { line ->
            (0 until area.getParagraphLength(line)).filter { "error" in area.getStyleOfChar(line, it) }.map { line to it }
        }
    }

    @Test
    fun jsonErrorIsMarkedAtItsPositionUntilFixed() {
        val editor = editor(JsonSyntaxChecker)
        fx { editor.setText("{\"a\": 1,\n \"b\" 2}") }
        assertEquals(1 to 5, fx { editor.marks() }.first())
        // Inserting ':' at column 4 makes the JSON valid, so no mark remains.
        fx { editor.area().insertText(1, 4, ":") }
        assertEquals(emptyList<Pair<Int, Int>>(), fx { editor.marks() })
        // The stray '}' on the second line is marked at column 0.
        fx { editor.setText("{\"a\": 1}\n}") }
        assertEquals(1 to 0, fx { editor.marks() }.first())
    }

    @Test
    fun groovyErrorIsMarkedAndClearedWithDatabaseConnector() {
        val connector = Connector("h2", "jdbc:h2:mem:checker", "sa", "")
        // The session for "h2" is connected first, and its driver must be H2's driver.
        assertInstanceOf(org.h2.Driver::class.java, ConnectorRegistry.sessionFor("h2").connect(connector)?.driver())
        val editor = editor(GroovySyntaxChecker(SettingsProvider(null, connector)))
        fx { editor.setText("def x = 1 +* 2") }
        // The Groovy check finishes later than the edit, so the test polls until marks appear.
        waitFor { editor.marks().isNotEmpty() }
        // In "def x = 1 +* 2" the first mark is at column 10, the '+'.
        assertEquals(0 to 10, fx { editor.marks() }.first())
        // Deleting column 11, the '*', leaves "def x = 1 + 2".
        fx { editor.area().deleteText(0, 11, 0, 12) }
        waitFor { editor.marks().isEmpty() }
    }
}
