/*
 * Shows two texts side by side in a pair of CodeEditors and marks their differences. setTexts
 * splits each text into lines, then refreshDiff has DiffEngine align them into DiffBlock rows,
 * finds the changed row ranges and renders both editors from the same rows. DiffConnector sits
 * between the editors and draws those ranges. When one of its apply handles is used, applyChange
 * splices the change into one side and feeds the result back through setTexts. Vertical scroll and
 * font are mirrored between the editors. lastTexts, the line lists, alignedLines and changedRanges
 * must stay consistent, so they are all rebuilt together.
 */
package unnamed

import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.input.KeyEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.text.Font

class DiffPane(context: EditorContext) : BorderPane() {
    private val settings = SettingsStore(DiffPane::class, this)

    private val leftEditor = CodeEditor(context, true).withId("diffLeftEditor")
    private val rightEditor = CodeEditor(context, true).withId("diffRightEditor")
    private val diffConnector = DiffConnector(leftEditor, rightEditor)
    private val ignoreWhitespaceBox = settings.checkBox("ignoreWhitespace")

    /**
     * Last pair given to setTexts. It is used to skip repeated calls and is the source text for
     * applyChange, which does nothing while this is null.
     */
    private var lastTexts: Pair<String, String>? = null
    private var leftLines = emptyList<String>()
    private var rightLines = emptyList<String>()
    /**
     * Indices are aligned rows, which are also editor line numbers on both sides, so one index
     * addresses both editors.
     */
    private var changedRanges = emptyList<IntRange>()
    /**
     * -1 means no change is selected yet, so the first goToNextChange lands on change 0.
     */
    private var currentDiffIndex = -1
    private var alignedLines = emptyList<DiffBlock>()
    private var direction = ApplyDirection.TO_RIGHT
    private var applyCallback: ((Int, String) -> Boolean)? = null
    private var compareMode = CompareMode.EXACT

    init {
        for (editor in listOf(leftEditor, rightEditor)) {
            editor.setShowLineNumbers(false)
            editor.setHighlightCurrentLine(false)
            editor.setFoldingEnabled(false)
            editor.setMinimapVisible(false)
        }
        // The two listeners feed each other, but the echo sets the source to the value it already
        // holds, and a JavaFX property only notifies on an actual change, so the exchange stops.
        syncScroll(leftEditor, rightEditor)
        syncScroll(rightEditor, leftEditor)
        bindFont(leftEditor, rightEditor)
        bindFont(rightEditor, leftEditor)

        // setCompareMode also ticks this box. The mode checks keep a programmatic non-EXACT mode
        // from being overwritten with IGNORE_ALL.
        ignoreWhitespaceBox.selectedProperty().addListener { _, _, selected ->
            if (selected && compareMode == CompareMode.EXACT) {
                setCompareMode(CompareMode.IGNORE_ALL)
            } else if (!selected && compareMode != CompareMode.EXACT) {
                setCompareMode(CompareMode.EXACT)
            }
        }

        top = addChildren(
            HBox().spaced(),
            settings.button("previousChange") { goToPreviousChange() },
            settings.button("nextChange") { goToNextChange() },
            ignoreWhitespaceBox,
        ).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(5.0)
        }
        HBox.setHgrow(leftEditor, Priority.ALWAYS)
        HBox.setHgrow(rightEditor, Priority.ALWAYS)
        center = addChildren(HBox(), leftEditor, diffConnector, rightEditor)
        // An event filter lets the pane see key presses before the focused editor does.
        addEventFilter(KeyEvent.KEY_PRESSED, KeyEventForwarder(this))
    }

    fun setDirection(direction: ApplyDirection) {
        this.direction = direction
        diffConnector.setReversed(direction == ApplyDirection.TO_LEFT)
    }

    fun setApplyCallback(callback: ((Int, String) -> Boolean)?) {
        applyCallback = callback
        // A null callback removes the connector's handler. Otherwise the handler receives a change
        // index and applies it with this callback.
        diffConnector.setApplyHandler(callback?.let { { index -> applyChange(index, it) } })
    }

    fun setCompareMode(mode: CompareMode) {
        // An unchanged mode returns before re-diffing. This also ends the round trip through the
        // checkbox listener.
        if (this.compareMode == mode) {
            return
        }
        this.compareMode = mode
        ignoreWhitespaceBox.isSelected = mode != CompareMode.EXACT
        refreshDiff()
    }

    fun setTexts(left: String, right: String) {
        // An identical pair keeps the current diff, selection and highlights.
        if (lastTexts == (left to right)) {
            return
        }
        lastTexts = left to right
        // lines() drops the \n, \r\n and \r separators. applyChange chooses one separator again
        // when it rejoins lines.
        leftLines = left.lines()
        rightLines = right.lines()
        refreshDiff()
    }

    fun goToNextChange() {
        if (changedRanges.isEmpty()) {
            return
        }
        scrollToChange((currentDiffIndex + 1).coerceAtMost(changedRanges.size - 1))
    }

    fun goToPreviousChange() {
        if (changedRanges.isEmpty()) {
            return
        }
        // With nothing selected, (-1 - 1) clamps to 0, so this also jumps to the first change.
        scrollToChange((currentDiffIndex - 1).coerceAtLeast(0))
    }

    /**
     * Rebuilds the side being overwritten with one change taken from the other side. If the
     * callback rejects the new text, nothing changes. Otherwise, setTexts re-diffs both sides and
     * the earlier scroll position is restored on both editors.
     */
    private fun applyChange(index: Int, callback: (Int, String) -> Boolean) {
        val reverse = direction == ApplyDirection.TO_LEFT
        val (left, right) = lastTexts ?: return
        val keptText = if (reverse) left else right
        // A single CRLF anywhere in the overwritten side makes every joined line use CRLF.
        val separator = if ("\r\n" in keptText) "\r\n" else "\n"
        val spliced = DiffEngine.spliceRange(
            alignedLines,
            leftLines,
            rightLines,
            changedRanges[index],
            reverse,
        ).joinToString(separator)
        if (!callback(index, spliced)) {
            return
        }
        val scroll = leftEditor.viewer().scroll().verticalPosition()
        if (reverse) {
            setTexts(spliced, right)
        } else {
            setTexts(left, spliced)
        }
        for (editor in listOf(leftEditor, rightEditor)) {
            editor.viewer().scroll().verticalPosition = scroll
        }
    }

    private fun refreshDiff() {
        alignedLines = DiffEngine.diffLines(leftLines, rightLines, compareMode)
        changedRanges = DiffEngine.changedRanges(alignedLines)
        // Old change indices may not exist in the new diff.
        currentDiffIndex = -1
        renderSide(leftEditor, leftLines, { it.leftLine }, { it.leftColor }, { it.leftWords })
        renderSide(rightEditor, rightLines, { it.rightLine }, { it.rightColor }, { it.rightWords })
        syncContentHeights()
        diffConnector.update(alignedLines, changedRanges)
    }

    private fun syncContentHeights() {
        // Both editors are given the larger content height, so the mirrored vertical positions
        // cover the same range on each side.
        val maxHeight = listOf(leftEditor, rightEditor)
            .maxOf { it.viewer().scroll().contentHeight() }
        for (editor in listOf(leftEditor, rightEditor)) {
            editor.viewer().scroll().contentHeight = maxHeight
            editor.viewer().scroll().syncLayout()
        }
    }

    private fun scrollToChange(index: Int) {
        currentDiffIndex = index
        val line = changedRanges[index].first
        // Keeps three rows above the change visible: a change at row 10 puts row 7 at the top, and
        // one at row 1 puts row 0 there. The row count is converted to pixels with the line
        // height.
        val scroll = (line - 3).coerceAtLeast(0)
        for (editor in listOf(leftEditor, rightEditor)) {
            editor.moveCaret(line, 0)
            editor.viewer().scroll().verticalPosition = scroll * editor.lineHeight()
        }
        leftEditor.requestFocus()
    }

    /**
     * Writes one editor line per aligned row. Rows with no line on this side become empty filler
     * lines, so row i is line i in both editors. Colors, word highlights and the gutter number are
     * applied by row.
     */
    private fun renderSide(
        editor: CodeEditor,
        lines: List<String>,
        lineIndex: (DiffBlock) -> Int?,
        color: (DiffBlock) -> DiffColors?,
        words: (DiffBlock) -> List<WordDiff>,
    ) {
        editor.setText(alignedLines.joinToString("\n") { block ->
            lineIndex(block)?.let(lines::get).orEmpty()
        })
        for ((lineNumber, block) in alignedLines.withIndex()) {
            color(block)?.let { editor.document().setLineColor(lineNumber, it) }
            for ((from, to) in words(block)) {
                editor.document().addWordHighlight(lineNumber, from, to, DiffColors.DIFF_WORD)
            }
        }
        // The gutter shows the original 1-based line: a row mapped to line index 3 shows 4. Filler
        // rows and rows past the end show nothing.
        editor.setLineAnnotator { lineIndex(alignedLines.getOrNull(it) ?: return@setLineAnnotator null)?.plus(1) }
    }

    private fun syncScroll(source: CodeEditor, target: CodeEditor) {
        source.viewer().scroll().verticalPositionProperty().addListener { _, _, value ->
            target.viewer().scroll().verticalPosition = value.toDouble()
        }
    }

    private fun bindFont(source: CodeEditor, target: CodeEditor) {
        source.fontProperty().bindFont { applyFont(target, it) }
    }

    private fun applyFont(editor: CodeEditor, font: Font?) {
        // Skipping an equal font stops the two font bindings from echoing each other.
        if (font != null && editor.fontProperty().value != font) {
            editor.fontProperty().value = font
            editor.viewer().refreshView()
        }
    }

    fun handleKeyPress(event: KeyEvent) {
        // Combinations are looked up on every press, so changed settings take effect at once. A
        // null combination never matches.
        val next = settings.keyCombination("nextChange")
        val previous = settings.keyCombination("previousChange")
        when {
            next?.match(event) == true -> {
                goToNextChange()
                event.consume()
            }

            previous?.match(event) == true -> {
                goToPreviousChange()
                event.consume()
            }
        }
    }
}
