/*
 * Value types for painting: rectangles, grid points, colour modes and colours.
 */
package unnamed

abstract class PaintOp

data class Rect(val x: Int, val y: Int, val width: Int, val height: Int)

data class GridPoint(val x: Int, val y: Int)

enum class ColorMode { RGB, HSB }

data class ColorValue(val argb: Int)
