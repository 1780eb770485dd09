package io.brilavio.services

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The publish command forms that publication runs and the settings page previews (PackageManagerCommandFactory). */
class PackageManagerCommandFactoryTest {
    private fun shown(manager: String, version: String?, custom: String = "") =
        PackageManagerCommandFactory.publish(manager, version, "next", custom)
            ?.let { PackageManagerCommandFactory.displayText(it, manager) }

    @Test
    fun `publish command per package manager`() {
        assertEquals("npm publish --tag next", shown("npm", "11.0.0"))
        assertEquals("yarn publish --non-interactive --tag next", shown("yarn", "1.22.19"))
        assertEquals("yarn npm publish --tag next", shown("yarn", "4.1.0"))
        // A Yarn of unknown version has no safe form.
        assertNull(shown("yarn", "unknown"))
        assertEquals(
            "pnpm publish --tag next --no-git-checks",
            shown("pnpm", null, "\${packageManager} publish --tag \${tag} --no-git-checks"),
        )
    }
}
