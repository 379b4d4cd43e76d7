/*
 * Mutable cursor that starts at the top-left of bounds, holds an end coordinate and can be marked
 * done.
 */
package unnamed

class GridCursor(val bounds: Rect, val endX: Int, val endY: Int) : PaintOp() {
  var x = bounds.x
  var y = bounds.y
  var done = false
}
