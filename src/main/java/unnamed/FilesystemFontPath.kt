/*
 * Font location on the file system, which FontCache opens with Files.newInputStream.
 */
package unnamed

import java.nio.file.Path

data class FilesystemFontPath(val path: Path) : FontPath
