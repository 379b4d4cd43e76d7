/*
 * A code editor built on a RichTextFX CodeArea. It adds error marks with hover tooltips, a gutter
 * showing line numbers or custom numbers, a styleable font, and diff styling through its Document
 * view. The style classes for each DiffColors entry and for errors come from a stylesheet built in
 * code and passed as a data URL. A text listener runs the context's checker on every change. A
 * scroll listener folds a burst of scroll changes into one settled value, which it publishes on a
 * later turn of the FX thread. The Viewer and Scroll views read and set the scroll position in
 * pixels.
 */
package unnamed

import java.io.Reader
import java.io.StringReader
import java.time.Duration
import java.util.Base64
import java.util.function.IntFunction
import javafx.application.Platform
import javafx.beans.property.ReadOnlyDoubleProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.css.SimpleStyleableObjectProperty
import javafx.css.StyleableProperty
import javafx.geometry.Insets
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.scene.text.Text
import kotlin.math.abs
import kotlin.math.ceil
import org.fxmisc.flowless.VirtualizedScrollPane
import org.fxmisc.richtext.CodeArea
import org.fxmisc.richtext.event.MouseOverTextEvent
import org.fxmisc.richtext.model.ReadOnlyStyledDocument

/** What a [CodeEditor] is built with: [checker] runs after each change of the editor's text. */
class EditorContext(val checker: (CodeEditor) -> Unit = NoOpChecker)

class CodeEditor(context: EditorContext, readOnly: Boolean) : StackPane() {
    private val area = CodeArea()
    private val font = SimpleStyleableObjectProperty<Font>(null, this, "font", Font.font("Monospaced", 13.0))
    /**
     * Absolute character ranges [start, end) with their messages. The hover handler shows the
     * first range that holds the pointer's index.
     */
    private val errors = mutableListOf<Pair<IntRange, String>>()
    private val tooltip = Tooltip()
    private var showLineNumbers = true
    /**
     * Null means plain line numbers, if those are turned on.
     */
    private var annotator: ((Int) -> Int?)? = null
    private val settledPosition = SimpleDoubleProperty()
    /**
     * True while a runLater is pending, so a run of scroll changes queues only one update.
     */
    private var settling = false

    init {
        area.isEditable = !readOnly
        area.stylesheets += STYLESHEET
        // The pointer must rest for half a second before a tooltip shows.
        area.mouseOverTextDelay = Duration.ofMillis(500)
        area.addEventHandler(MouseOverTextEvent.MOUSE_OVER_TEXT_BEGIN) { event ->
            errors.firstOrNull { event.characterIndex in it.first }?.let { (_, message) ->
                tooltip.text = message
                // Placed 10 pixels below the pointer so the tooltip does not cover the marked
                // text.
                tooltip.show(area, event.screenPosition.x, event.screenPosition.y + 10)
            }
        }
        area.addEventHandler(MouseOverTextEvent.MOUSE_OVER_TEXT_END) { tooltip.hide() }
        area.estimatedScrollYProperty().addListener { _, _, _ ->
            if (!settling) {
                settling = true
                // The value is read after pending layout, so a scroll that passes through several
                // values reports only where it ends.
                Platform.runLater {
                    settling = false
                    settledPosition.value = viewer().scroll().verticalPosition
                }
            }
        }
        // Runs on every text change, including setText, so the checker always sees the current
        // text and may mark errors on it.
        area.textProperty().addListener { _, _, _ -> context.checker(this) }
        font.addListener { _, _, _ -> applyFont() }
        applyFont()
        setHighlightCurrentLine(true)
        children += VirtualizedScrollPane(area)
    }

    fun text(): String = area.text

    /** Replaces the text, dropping line colours, word highlights and error marks, and shows it from the top. */
    fun setText(text: String) {
        errors.clear()
        // The replacement document carries no paragraph or span styles, which is how the old ones
        // are dropped.
        area.replace(0, area.length, ReadOnlyStyledDocument.fromString(text, emptyList(), emptyList(), area.segOps))
        area.moveTo(0)
        area.showParagraphAtTop(0)
    }

    fun document() = Document()

    /** Marks columns [from, to) of [line] and shows [message] while the pointer rests on them. */
    fun markError(line: Int, from: Int, to: Int, message: String, moveCaret: Boolean) {
        val length = area.getParagraphLength(line)
        val start = area.getAbsolutePosition(line, from.coerceAtMost(length))
        // Columns past the line's end are clamped to it. On a 10-character line, columns 8 to 20
        // mark 8 to 10. Columns 12 to 20 give an empty range that restyle skips.
        val end = area.getAbsolutePosition(line, to.coerceAtMost(length))
        errors += start until end to message
        // Adds the error class to each style span in the range and keeps any diff classes already
        // there.
        restyle(start, end) { it + ERROR }
        if (moveCaret) {
            moveCaret(line, from)
        }
    }

    fun clearErrors() {
        errors.clear()
        tooltip.hide()
        // Removes only the error class, so line colours and word highlights stay.
        restyle(0, area.length) { it - ERROR }
    }

    fun moveCaret(line: Int, column: Int) = area.moveTo(line, column)

    /** The height of a row: the font's line height, snapped up to whole pixels as the rows are laid out. */
    fun lineHeight(): Double = ceil(Text("X").also { it.font = font.value }.layoutBounds.height)

    fun fontProperty(): StyleableProperty<Font> = font

    fun setShowLineNumbers(show: Boolean) {
        showLineNumbers = show
        updateGutter()
    }

    fun setHighlightCurrentLine(highlight: Boolean) {
        area.setLineHighlighterFill(Color.web("#eef3fb"))
        area.isLineHighlighterOn = highlight
    }

    /** The gutter shows the annotator's number for a row, or nothing where it gives null. */
    fun setLineAnnotator(annotator: (Int) -> Int?) {
        this.annotator = annotator
        updateGutter()
    }

    fun setFoldingEnabled(enabled: Boolean) {
    }

    fun setMinimapVisible(visible: Boolean) {
    }

    fun viewer() = Viewer()

    private fun restyle(start: Int, end: Int, change: (Collection<String>) -> Collection<String>) {
        // An empty or inverted range is skipped.
        if (start < end) {
            area.setStyleSpans(start, area.getStyleSpans(start, end).mapStyles(change))
        }
    }

    private fun applyFont() {
        // The font reaches the text through inline CSS on the area; the gutter labels set it
        // directly in updateGutter.
        area.style = "-fx-font-family: '${font.value.family}'; -fx-font-size: ${font.value.size};"
        updateGutter()
    }

    private fun updateGutter() {
        // An annotator is used even when line numbers are off. Without an annotator, rows are
        // numbered from 1 while numbers are shown, and otherwise there is no gutter at all.
        val numbers = annotator ?: { row: Int -> row + 1 }.takeIf { showLineNumbers }
        area.paragraphGraphicFactory = numbers?.let {
            IntFunction { row ->
                Label(numbers(row)?.toString()).apply {
                    font = this@CodeEditor.font.value
                    padding = Insets(0.0, 5.0, 0.0, 5.0)
                }
            }
        }
    }

    inner class Document {
        fun isEmpty() = area.length == 0

        /**
         * Reads from the start of the line to the end of the whole text, not just that one line.
         */
        fun reader(line: Int): Reader = StringReader(area.text.substring(area.getAbsolutePosition(line, 0)))

        /**
         * Replaces any earlier paragraph style, so a line holds one colour at a time. The class
         * name matches a rule in STYLESHEET.
         */
        fun setLineColor(line: Int, color: DiffColors) = area.setParagraphStyle(line, listOf(color.name))

        fun addWordHighlight(line: Int, from: Int, to: Int, color: DiffColors) =
            restyle(area.getAbsolutePosition(line, from), area.getAbsolutePosition(line, to)) { it + color.name }
    }

    inner class Viewer {
        fun refreshView() = area.requestLayout()

        fun scroll() = Scroll()
    }

    inner class Scroll {
        /** In pixels from the top. Setting it to (about) the current value does nothing, which ends a two-way sync. */
        var verticalPosition: Double
            get() = area.estimatedScrollYProperty().value ?: 0.0
            set(value) {
                if (abs(value - verticalPosition) >= 0.5) {
                    area.scrollYToPixel(value)
                }
            }

        fun verticalPosition() = verticalPosition

        /** Reports only where a scroll settles, once the layout that moves through it is done. */
        fun verticalPositionProperty(): ReadOnlyDoubleProperty = settledPosition

        /** Rows times line height: the rows alone set it, so setting it only asks for a new layout. */
        var contentHeight: Double
            get() = area.paragraphs.size * lineHeight()
            set(value) = area.requestLayout()

        fun contentHeight() = contentHeight

        /**
         * Applies CSS and lays out now, so scroll values read right afterwards are current.
         */
        fun syncLayout() {
            applyCss()
            layout()
        }
    }

    private companion object {
        const val ERROR = "error"
        /**
         * A data URL, so the style classes need no stylesheet file on disk.
         */
        val STYLESHEET = "data:text/css;base64," + Base64.getEncoder().encodeToString(
            (DiffColors.entries.joinToString("") {
                // Color.toString gives 0xRRGGBBAA; dropping the 0x and adding # gives the
                // #RRGGBBAA form that CSS reads.
                val color = "#" + it.color.toString().substring(2)
                ".${it.name} { -fx-background-color: $color; -rtfx-background-color: $color; }"
            } + ".$ERROR { -rtfx-underline-color: red; -rtfx-underline-width: 1; }").toByteArray()
        )
    }
}
