/*
 * Holds a grid selection that begins at start and can be extended by moving end.
 */
package unnamed

import kotlin.math.max
import kotlin.math.min

class CellRange(val start: GridPoint) : PaintOp() {
  var end: GridPoint = start

  fun cells(): List<GridPoint> = buildList {
    // min and max make the box independent of drag direction: start (3,1) with end (1,2) gives x
    // 1..3 and y 1..2, so six cells in column order.
    for (x in min(start.x, end.x)..max(start.x, end.x)) {
      for (y in min(start.y, end.y)..max(start.y, end.y)) {
        add(GridPoint(x, y))
      }
    }
  }
}
