/*
 * A fixed 40-pixel strip drawn between two editors. For each changed row range it draws a band
 * from the range's rows on the left to the same rows on the right, coloured from the range's first
 * aligned row. While an apply handler is set, it also draws an arrow holding that range's index.
 * Everything is redrawn from scratch when the ranges, handler or direction change, or when either
 * editor's settled scroll position or font changes. A click on an arrow passes its index to the
 * handler.
 */
package unnamed

import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane
import javafx.scene.shape.Polygon
import javafx.scene.shape.Rectangle

/** The strip between two editors: a band per changed range, with an arrow to apply it while a handler is set. */
class DiffConnector(private val leftEditor: CodeEditor, private val rightEditor: CodeEditor) : Pane() {
    private var blocks = emptyList<DiffBlock>()
    private var ranges = emptyList<IntRange>()
    private var applyHandler: ((Int) -> Unit)? = null
    private var reversed = false

    init {
        minWidth = WIDTH
        prefWidth = WIDTH
        maxWidth = WIDTH
        // The clip follows the pane's height, so bands for rows scrolled out of view do not paint
        // outside the strip.
        clip = Rectangle(WIDTH, 0.0).apply { heightProperty().bind(this@DiffConnector.heightProperty()) }
        for (editor in listOf(leftEditor, rightEditor)) {
            editor.viewer().scroll().verticalPositionProperty().addListener { _, _, _ -> redraw() }
            editor.fontProperty().bindFont { redraw() }
        }
        addEventHandler(MouseEvent.MOUSE_CLICKED, MouseEventForwarder(this))
    }

    fun update(alignedLines: List<DiffBlock>, changedRanges: List<IntRange>) {
        blocks = alignedLines
        ranges = changedRanges
        redraw()
    }

    fun setApplyHandler(handler: ((Int) -> Unit)?) {
        applyHandler = handler
        redraw()
    }

    /** Arrows point left, toward the left editor, when reversed. */
    fun setReversed(reversed: Boolean) {
        this.reversed = reversed
        redraw()
    }

    fun handleMouseEvent(event: MouseEvent) {
        val handler = applyHandler ?: return
        // Only arrows carry an Int in userData, so bands are never hit, and the first arrow
        // containing the point wins.
        val arrow = children.firstOrNull { it.userData is Int && it.boundsInParent.contains(event.x, event.y) } ?: return
        // Consumed so the click goes no further once an arrow has taken it.
        event.consume()
        handler(arrow.userData as Int)
    }

    private fun redraw() {
        children.setAll(ranges.withIndex().flatMap { (index, range) ->
            val leftTop = rowY(leftEditor, range.first)
            // The bottom is the top of the row after the last one. For example, with a line height
            // of 18 and no scroll, range 3..4 runs from y 54 to 90.
            val leftBottom = rowY(leftEditor, range.last + 1)
            val rightTop = rowY(rightEditor, range.first)
            val rightBottom = rowY(rightEditor, range.last + 1)
            // The range indexes the aligned rows, so the same row numbers place it in both
            // editors.
            val block = blocks[range.first]
            // The first row's colour other than the filler: changed, removed or added.
            val color = block.leftColor.takeIf { it != DiffColors.DIFF_FILLER } ?: block.rightColor ?: DiffColors.DIFF_CHANGED
            val band = Polygon(0.0, leftTop, WIDTH, rightTop, WIDTH, rightBottom, 0.0, leftBottom).apply { fill = color.color }
            val arrow = applyHandler?.let {
                Polygon(-6.0, -6.0, 6.0, 0.0, -6.0, 6.0).apply {
                    layoutX = WIDTH / 2
                    layoutY = (leftTop + leftBottom + rightTop + rightBottom) / 4
                    // Mirroring flips the right-pointing triangle so it points left.
                    scaleX = if (reversed) -1.0 else 1.0
                    userData = index
                }
            }
            listOfNotNull(band, arrow)
        })
    }

    /**
     * The row's top relative to the editor's scrolled view. For example, row 10 at a line height
     * of 18, scrolled by 100 pixels, sits at 80.
     */
    private fun rowY(editor: CodeEditor, row: Int) = row * editor.lineHeight() - editor.viewer().scroll().verticalPosition()

    private companion object {
        const val WIDTH = 40.0
    }
}
