package io.brilavio.services

import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RegistryVersionOrderTest {
    @Test
    fun `versions order by numeric core, then pre-release identifiers, then build`() {
        val ordered = listOf(
            "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2", "1.0.0-beta.11", "1.0.0-rc9",
            "1.0.0-rc10", "1.0.0", "1.0.0+build9", "1.0.0+build10", "1.2.0", "1.10.0", "10.0.0",
            "18446744073709551616.0.0",
        )
        assertEquals(ordered, ordered.shuffled(Random(7)).sortedWith(RegistryVersionOrder))
        // Padded values compare as their trimmed form; anything that is not a version falls back to text order.
        assertEquals(0, RegistryVersionOrder.compare(" 2.0.0 ", "2.0.0"))
        assertTrue(RegistryVersionOrder.compare("latest", "1.0.0") > 0)
    }
}
