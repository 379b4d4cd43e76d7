/*
 * Holds where the sample menu appears and what runs when a sample is picked.
 */
package unnamed

import javafx.scene.Node

internal class SampleRequest(
    val anchor: Node,
    val offsetX: Double,
    val offsetY: Double,
    val callback: () -> Unit
)
