/*
 * Lets a styleable font property report each new font value, which can be null, to a callback.
 */
package unnamed

import javafx.beans.value.ObservableValue
import javafx.css.StyleableProperty
import javafx.scene.text.Font

fun StyleableProperty<Font>.bindFont(callback: (Font?) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    (this as ObservableValue<Font>).addListener { _, _, value -> callback(value) }
}
