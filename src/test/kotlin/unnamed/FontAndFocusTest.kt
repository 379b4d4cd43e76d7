/*
 * Checks FontCache's reuse per path and size and its fallback to the default font, and that
 * FocusTracker reports only controls whose text changed while they had focus.
 */
package unnamed

import java.nio.file.Files
import java.nio.file.Path
import javafx.scene.Scene
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class FontAndFocusTest {
  @Test
  fun loadKeepsOneFontPerPathAndSize() {
    // Needs at least one .ttf file under /usr/share/fonts on the test machine.
    val ttf = Files.walk(Path.of("/usr/share/fonts")).use { all -> all.filter { "$it".endsWith(".ttf") }.findFirst().get() }
    val spec = FontSpec(FilesystemFontPath(ttf))
    val (a, b, c) = fx { listOf(FontCache.load(spec, 12.0), FontCache.load(spec, 12.0), FontCache.load(spec, 14.0)) }
    // Loading the same spec at the same size twice returns the same instance. Another size gives a
    // new font of the same family.
    assertSame(a, b)
    assertEquals(14.0, c.size)
    assertEquals(a.name, c.name)
    // The name differs from the default font's, so the file really loaded.
    assertNotEquals(fx { Font.getDefault().name }, a.name)
  }

  @Test
  fun missingFontsGiveTheDefault() {
    val default = fx { Font.getDefault().name }
    for (path in listOf(FilesystemFontPath(Path.of("missing.ttf")), ResourceFontPath("missing.ttf"))) {
      assertEquals(default, fx { FontCache.load(FontSpec(path), 12.0) }.name)
    }
  }

  @Test
  fun describeNamesControlsChangedWhileFocused() {
    val tracker = FocusTracker()
    val (a, b) = fx {
      val fields = listOf(TextField(), TextField())
      tracker.bindText("a", fields[0])
      tracker.bindText("b", fields[1])
      Stage().apply { scene = Scene(VBox(*fields.toTypedArray())) }.show()
      fields
    }
    // Nothing has changed yet, so the tracker reports "none".
    assertEquals("none", tracker.describe())
    // requestFocus only takes once the window has focus.
    waitFor { a.scene.window.isFocused }
    fx {
      a.requestFocus()
      a.text = "x"
      a.text = "y"
      b.text = "z"
    }
    // "a" appears once although it changed twice. "b" changed without focus and is left out.
    assertEquals("a", tracker.describe())
  }
}
