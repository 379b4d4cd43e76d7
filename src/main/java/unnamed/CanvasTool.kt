/*
 * A grid of square cells, 20 pixels each, in which the user selects cells by clicking one or by
 * dragging a rectangle over several. Escape or the context menu clears the selection. The pane's
 * mouse and key handlers call the internal handle methods, which track the drag in range and the
 * cell under the pointer in hovered. Each change repaints every cell from the selection set. Each
 * cell also has its own click handler for single-cell selection.
 */
package unnamed

import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Pane
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle

class CanvasTool(private val rows: Int, private val columns: Int) : Pane() {
  private val size = 20.0
  private val selection = Selection()
  private var range: CellRange? = null
  private var hovered: GridPoint? = null
  private val menu = ContextMenu(MenuItem("Clear selection").apply { setOnAction { clear() } })
  private val rects = List(rows) { row ->
    List(columns) { column ->
      Rectangle(column * size, row * size, size, size).apply {
        stroke = Color.LIGHTGRAY
        addEventHandler(MouseEvent.MOUSE_CLICKED, SelectClickHandler(this@CanvasTool, row, column))
      }
    }
  }

  inner class Selection {
    val cells = mutableSetOf<GridPoint>()

    fun range() = this

    fun select(row: Int, column: Int) {
      // GridPoint holds the column as x and the row as y, the same order that pointAt and paint
      // use.
      cells += GridPoint(column, row)
      paint()
    }
  }

  init {
    children += rects.flatten()
    isFocusTraversable = true
    addEventHandler(MouseEvent.MOUSE_PRESSED, PressHandler(this))
    addEventHandler(MouseEvent.MOUSE_DRAGGED, DragHandler(this))
    addEventHandler(MouseEvent.MOUSE_RELEASED, ReleaseHandler(this))
    addEventHandler(MouseEvent.MOUSE_MOVED, MoveHandler(this))
    addEventHandler(KeyEvent.KEY_PRESSED, KeyHandler(this))
    addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED, ContextMenuHandler(this))
    paint()
  }

  fun selectionOf() = selection

  internal fun handlePress(event: MouseEvent) {
    requestFocus()
    // Only a primary press starts a range, and any other button clears it, so dragging with
    // another button selects nothing.
    range = if (event.button == MouseButton.PRIMARY) CellRange(pointAt(event)) else null
  }

  internal fun handleDrag(event: MouseEvent) {
    range?.end = pointAt(event)
  }

  // A still release is left to the cell's click handler.
  internal fun handleRelease(event: MouseEvent) {
    // Dragged cells are added and never removed, so a drag extends the selection that is already
    // there.
    if (!event.isStillSincePress) range?.let { selection.cells += it.cells() }
    range = null
    paint()
  }

  internal fun handleMove(event: MouseEvent) {
    hovered = pointAt(event)
    paint()
  }

  internal fun handleKey(event: KeyEvent) {
    if (event.code == KeyCode.ESCAPE) clear()
  }

  internal fun handleContextMenu(event: ContextMenuEvent) {
    menu.show(this, event.screenX, event.screenY)
  }

  private fun clear() {
    selection.cells.clear()
    paint()
  }

  private fun pointAt(event: MouseEvent) =
    GridPoint((event.x / size).toInt().coerceIn(0, columns - 1), (event.y / size).toInt().coerceIn(0, rows - 1))

  private fun paint() {
    rects.forEachIndexed { row, line ->
      line.forEachIndexed { column, rect ->
        rect.fill = when (GridPoint(column, row)) {
          in selection.cells -> Color.STEELBLUE
          // Checked after the selection, so a selected cell under the pointer stays steel blue.
          hovered -> Color.LIGHTBLUE
          else -> Color.WHITE
        }
      }
    }
  }
}
