/*
 * Defines color sets for MetadataChip, each holding a background, a border and a text color. Every
 * JBColor takes the light-theme value first and the dark-theme value second, so a chip follows the
 * IDE theme without extra code.
 */
package io.brilavio.ui.components

import com.intellij.ui.JBColor
import java.awt.Color

/**
 * showStatus applies the foreground once, while background and border are read on every paint.
 */
enum class MetadataChipTone(
    val background: Color,
    val border: Color,
    val foreground: Color
) {
    NEUTRAL(
        background = JBColor(0xF3F4F6, 0x2B2D30),
        border = JBColor(0xD7DADF, 0x45484D),
        foreground = JBColor(0x4B5563, 0xC4C7C5)
    ),
    INFO(
        background = JBColor(0xEDF4FF, 0x233347),
        border = JBColor(0xC9D7F2, 0x4C607A),
        foreground = JBColor(0x2E5AAC, 0x9FC2FF)
    ),
    SUCCESS(
        background = JBColor(0xEAF7EE, 0x253B2C),
        border = JBColor(0xB8DFC3, 0x3E684B),
        foreground = JBColor(0x287A3E, 0x7BD88F)
    ),
    WARNING(
        background = JBColor(0xFFF6E5, 0x3C3322),
        border = JBColor(0xE8CF99, 0x6E5B32),
        foreground = JBColor(0x8A5A00, 0xFFC65C)
    ),
    ERROR(
        background = JBColor(0xFDEDED, 0x3D292A),
        border = JBColor(0xE7B9B9, 0x714345),
        foreground = JBColor(0xB23A34, 0xFF7F7F)
    )
}
