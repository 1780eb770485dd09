/*
 * Tests YarnLockGraphParser on two yarn.lock formats: the classic v1 text format and the berry
 * format that starts with __metadata. The parse helper writes the given text as yarn.lock into a
 * fresh temporary folder and passes the declared root dependencies along with that folder. The
 * checks cover package keys and their order, edges from each package and from the root, which
 * edges are marked inferred, optional dependency kinds, and a null result for a lockfile with no
 * entries.
 */
package io.brilavio.services.scanning

import io.brilavio.model.DependencyChainOrigin
import io.brilavio.model.DependencyKind
import io.brilavio.testing.TestProjects
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class YarnLockGraphParserTest {
    /**
     * trimIndent strips the raw strings' shared indentation and a final newline is appended; the
     * same folder serves as the third parse argument.
     */
    private fun parse(lockfile: String, vararg declared: DeclaredDependency): LockfileGraph? {
        val root = TestProjects.write(TestProjects.tempDir("yarn"), "yarn.lock" to lockfile.trimIndent() + "\n")
        return YarnLockGraphParser().parse(root.resolve("yarn.lock"), declared.toList(), root)
    }

    @Test
    fun `classic yarn lock resolves descriptors and marks guessed edges inferred`() {
        val graph = parse(
            """
            # yarn lockfile v1


            "@scope/a@^1.0.0", "@scope/a@^1.1.0":
              version "1.2.0"
              integrity sha512-abc
              dependencies:
                b "^2.0.0"
                c "~3.0.0"
              optionalDependencies:
                fsevents "^2.0.0"

            b@^2.0.0:
              version "2.5.0"

            c@3.0.1:
              version "3.0.1"

            fsevents@^2.0.0:
              version "2.3.3"
            """,
            DeclaredDependency("@scope/a", "^1.1.0", DependencyKind.DEPENDENCY),
            DeclaredDependency("b", "^3.0.0", DependencyKind.DEV_DEPENDENCY),
            DeclaredDependency("missing", "^1.0.0", DependencyKind.DEPENDENCY),
        )!!

        assertEquals(DependencyChainOrigin.YARN_LOCK, graph.origin)
        // Classic keys are name@version; the two @scope/a descriptors merge into one package, and
        // the keys keep the file's entry order.
        assertEquals(listOf("@scope/a@1.2.0", "b@2.5.0", "c@3.0.1", "fsevents@2.3.3"), graph.packages.keys.toList())
        assertEquals(
            listOf(
                LockfileEdge("b", setOf("b@2.5.0")),
                // "c@~3.0.0" is not listed: the package of that name satisfying the range, as a guess.
                LockfileEdge("c", setOf("c@3.0.1"), inferred = true),
                LockfileEdge("fsevents", setOf("fsevents@2.3.3"), DependencyKind.OPTIONAL_DEPENDENCY),
            ),
            graph.packages.getValue("@scope/a@1.2.0").dependencies,
        )
        // "missing" has no entry in the lock, and no root edge is produced for it; only the two
        // listed names appear.
        assertEquals(
            listOf(
                LockfileEdge("@scope/a", setOf("@scope/a@1.2.0")),
                // No listed b satisfies ^3.0.0: every b, marked inferred, with the declared kind.
                LockfileEdge("b", setOf("b@2.5.0"), DependencyKind.DEV_DEPENDENCY, inferred = true),
            ),
            graph.rootDependencies,
        )
    }

    @Test
    fun `berry yarn lock takes roots from the workspace entry`() {
        val graph = parse(
            """
            __metadata:
              version: 6
              cacheKey: 8

            "app@workspace:.":
              version: 0.0.0-use.local
              resolution: "app@workspace:."
              dependencies:
                left: ^1.0.0
                right: ^2.0.0
              languageName: unknown
              linkType: soft

            "left@npm:^1.0.0":
              version: 1.4.0
              resolution: "left@npm:1.4.0"
              dependencies:
                right: "npm:^2.1.0"
              dependenciesMeta:
                right:
                  optional: true
              languageName: node
              linkType: hard

            "right@npm:^2.0.0, right@npm:^2.1.0":
              version: 2.1.0
              resolution: "right@npm:2.1.0"
              languageName: node
              linkType: hard
            """,
            DeclaredDependency("right", "^2.0.0", DependencyKind.DEV_DEPENDENCY),
        )!!

        // Berry keys come from each entry's resolution field, and the workspace entry
        // app@workspace:. counts as a package itself.
        assertEquals(setOf("app@workspace:.", "left@npm:1.4.0", "right@npm:2.1.0"), graph.packages.keys)
        assertEquals("1.4.0", graph.packages.getValue("left@npm:1.4.0").version)
        // dependenciesMeta marks right as optional: true, which turns left's edge into
        // OPTIONAL_DEPENDENCY; the descriptor "npm:^2.1.0" finds the entry that lists
        // right@npm:^2.1.0.
        assertEquals(
            listOf(LockfileEdge("right", setOf("right@npm:2.1.0"), DependencyKind.OPTIONAL_DEPENDENCY)),
            graph.packages.getValue("left@npm:1.4.0").dependencies,
        )
        // Roots come from the workspace entry's dependencies. right takes DEV_DEPENDENCY from the
        // declared list, while left is not declared and is built here with no kind argument.
        assertEquals(
            listOf(
                LockfileEdge("left", setOf("left@npm:1.4.0")),
                LockfileEdge("right", setOf("right@npm:2.1.0"), DependencyKind.DEV_DEPENDENCY),
            ),
            graph.rootDependencies,
        )
        // A lockfile holding only its header comment gives null, not an empty graph.
        assertNull(parse("# yarn lockfile v1\n"), "a lockfile without entries gives no graph")
    }
}
