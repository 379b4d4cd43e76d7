/*
 * Immutable set of render settings: smoothing, level, axis scales, color mode and two colors.
 */
package unnamed

class RenderParams(
  val smooth: Boolean,
  val level: Int,
  val scaleX: Double,
  val scaleY: Double,
  val mode: ColorMode,
  val startColor: ColorValue,
  val endColor: ColorValue
) : PaintOp()
