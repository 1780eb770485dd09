/*
 * Immutable record pairing a selector and reference with a manifest path.
 */
package io.brilavio.model

import java.nio.file.Path

data class ConsumerResolution(
    val selector: String,
    val reference: String,
    val manifestPath: Path,
    val pathSpecific: Boolean = false,
)
