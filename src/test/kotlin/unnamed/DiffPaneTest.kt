/*
 * Shows a DiffPane in a real stage and drives it: change navigation by call and by F7, the
 * ignore-whitespace box, and the apply arrows together with their accept callback.
 */
package unnamed

import javafx.event.Event
import javafx.scene.Scene
import javafx.scene.control.CheckBox
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Stage
import org.fxmisc.richtext.CodeArea
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiffPaneTest {
    /**
     * The pane is shown so that layout gives the arrows bounds. JUnit builds a new instance for
     * each test, so each test gets its own pane.
     */
    private val pane = fx { DiffPane(EditorContext()).also { Stage().apply { scene = Scene(it, 600.0, 300.0) }.show() } }

    private fun editor(side: String) = pane.lookup("#diff${side}Editor") as CodeEditor

    private fun area(side: String) = editor(side).lookup(".styled-text-area") as CodeArea

    private fun caretRows() = listOf(area("Left").currentParagraph, area("Right").currentParagraph)

    /**
     * Clicks the centre of the arrow whose userData equals the change index. The point is
     * converted to scene coordinates because the event is fired at the connector.
     */
    private fun clickArrow(index: Int) {
        val connector = pane.lookupAll("*").filterIsInstance<DiffConnector>().single()
        val arrow = connector.children.single { it.userData == index }.boundsInParent
        val at = connector.localToScene(arrow.centerX, arrow.centerY)
        Event.fireEvent(connector, MouseEvent(MouseEvent.MOUSE_CLICKED, at.x, at.y, 0.0, 0.0, MouseButton.PRIMARY, 1,
            false, false, false, false, false, false, false, false, false, false, null))
    }

    @Test
    fun nextAndPreviousChangeMoveTheCaretAndStopAtTheEnds() = fx {
        // The changes are on rows 1 and 4. Next moves 1, 4 and then stays at 4, and previous moves
        // back to 1 and stays there. Both carets always move together.
        pane.setTexts("a\nb\nc\nd\ne", "a\nB\nc\nd\nE")
        val rows = listOf(DiffPane::goToNextChange, DiffPane::goToNextChange, DiffPane::goToNextChange,
            DiffPane::goToPreviousChange, DiffPane::goToPreviousChange).map { it(pane); caretRows() }
        assertEquals(listOf(1, 4, 4, 1, 1).map { listOf(it, it) }, rows)
        // F7 without Shift goes to the next change, from row 1 to 4, and Shift+F7 goes back.
        Event.fireEvent(pane, KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F7, false, false, false, false))
        assertEquals(listOf(4, 4), caretRows())
        Event.fireEvent(pane, KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F7, true, false, false, false))
        assertEquals(listOf(1, 1), caretRows())
    }

    @Test
    fun ignoreWhitespaceRediffsUntilUnticked() = fx {
        pane.setTexts("a\nb c", "a\nb  c")
        val box = pane.lookup("#ignoreWhitespace") as CheckBox
        // A changed row carries a paragraph style.
        val changed = { area("Left").getParagraph(1).paragraphStyle.isNotEmpty() }
        val exact = changed()
        box.isSelected = true
        val ignored = changed()
        box.isSelected = false
        assertEquals(listOf(true, false, true), listOf(exact, ignored, changed()))
    }

    @Test
    fun anArrowClickAppliesTheChangeToTheReceivingSideUnlessTheCallbackRefuses() = fx {
        var accept = true
        val calls = mutableListOf<Pair<Int, String>>()
        // The callback gets the change index and the receiving side's new text, and its result
        // decides whether the change is applied.
        pane.setApplyCallback { index, text -> calls += index to text; accept }
        pane.setTexts("a\nb\nc\nd", "a\nB\nc\nD")
        // Arrow 1 is the second change. By default it copies the left's "d" over the right's "D".
        clickArrow(1)
        assertEquals(listOf("a\nb\nc\nd", "a\nB\nc\nd"), listOf(editor("Left").text(), editor("Right").text()))
        pane.setDirection(ApplyDirection.TO_LEFT)
        // Toward the left, arrow 0 copies "B" into the left side.
        clickArrow(0)
        assertEquals(listOf("a\nB\nc\nd", "a\nB\nc\nd"), listOf(editor("Left").text(), editor("Right").text()))
        pane.setTexts("x", "y")
        accept = false
        clickArrow(0)
        // A refused change leaves both texts unchanged, although the callback was still called
        // with (0, "y").
        assertEquals(listOf("x", "y"), listOf(editor("Left").text(), editor("Right").text()))
        assertEquals(listOf(1 to "a\nB\nc\nd", 0 to "a\nB\nc\nd", 0 to "y"), calls)
    }
}
