package unnamed

/**
 * Cache key that pairs a font location with a size; data-class equality merges identical pairs.
 */
internal data class FontKey(val path: FontPath, val size: Double)
