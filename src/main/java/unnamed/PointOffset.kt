/*
 * Paint operation that pairs a grid point with fractional x and y offsets.
 */
package unnamed

class PointOffset(val point: GridPoint, val dx: Double, val dy: Double) : PaintOp()
