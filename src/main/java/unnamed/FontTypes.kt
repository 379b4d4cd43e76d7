/*
 * Describes a font by its path, such as a resource path.
 */
package unnamed

class FontSpec(val path: FontPath)

sealed interface FontPath

data class ResourceFontPath(val path: String) : FontPath
