/*
 * Tracks a mutable rectangle that starts at the given bounds, and reports whether it still matches
 * them.
 */
package unnamed

class BoundsTracker(val bounds: Rect, val targetWidth: Int, val targetHeight: Int) : PaintOp() {
  var x = bounds.x
  var y = bounds.y
  var w = bounds.width
  var h = bounds.height
  var active = true

  fun matchesBounds() = x == bounds.x && y == bounds.y && w == bounds.width && h == bounds.height
}
