/*
 * Loads fonts from files or classpath resources and caches them in two concurrent maps. The first
 * map reads each path once, and the second holds one font per path and size, built from that
 * font's name. Failed loads log a warning and fall back to the default font.
 */
package unnamed

import java.io.InputStream
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

import javafx.scene.text.Font

import org.apache.logging.log4j.LogManager

object FontCache {
  private val log = LazyLogger(LogManager.getLogger(loggerName(FontCache::class.java)))
  private val fontsByPath = ConcurrentHashMap<FontPath, Font>()
  private val fontsByKey = ConcurrentHashMap<FontKey, Font>()

  @JvmStatic
  fun load(spec: FontSpec, size: Double): Font {
    val key = FontKey(spec.path, size)
    // The per-path font is loaded at the first size requested; other sizes reuse only its name.
    val loaded = fontsByPath.getOrPut(spec.path) { loadFont(key) }
    return fontsByKey.getOrPut(key) { Font(loaded.name, size) }
  }

  /**
   * Font.loadFont returns null for unusable data; both that case and any exception give the
   * default font, which is then cached for the path.
   */
  private fun loadFont(key: FontKey): Font = try {
    openStream(key.path).use { Font.loadFont(it, key.size) } ?: run {
      log.warn { "could not load font [$key], using default font" }
      Font.getDefault()
    }
  } catch (e: Exception) {
    log.warn(e) { "error loading font [$key]" }
    Font.getDefault()
  }

  private fun openStream(path: FontPath): InputStream = when (path) {
    is FilesystemFontPath -> Files.newInputStream(path.path)
    is ResourceFontPath -> Thread.currentThread().contextClassLoader.getResourceAsStream(path.path)
  }
}
