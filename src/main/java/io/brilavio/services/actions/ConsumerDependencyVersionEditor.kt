/*
 * Turns selected dependency matches into version changes for one consumer project and applies them
 * to package.json text. changes checks the selection and resolves each target version. updateAll
 * checks the batch and folds update over the content. update confirms each declaration still holds
 * the expected reference, then rewrites the string values in place through ManifestTextEdits.
 * updatedReference builds the new reference string, keeping a leading ^ or ~ and any npm: alias.
 */
package io.brilavio.services.actions

import com.fasterxml.jackson.databind.ObjectMapper
import io.brilavio.model.ConsumerDependencyInfo
import io.brilavio.model.DependencyMatch

object ConsumerDependencyVersionEditor {
    /**
     * One pending edit: the package name as declared, its dependency info, and the resolved target
     * version.
     */
    data class Change(
        val name: String,
        val info: ConsumerDependencyInfo,
        val version: String,
    )

    private val mapper = ObjectMapper()

    fun latestChanges(items: List<DependencyMatch>): List<Change> =
        changes(items, ConsumerUpdateMode.LATEST)

    fun changes(items: List<DependencyMatch>, mode: ConsumerUpdateMode): List<Change> {
        require(items.isNotEmpty()) { "Select at least one package." }
        /**
         * Each item must be a direct consumer dependency with a resolvable target, and the first
         * item that fails aborts the whole selection with its own message.
         */
        val changes = items.map { item ->
            val info = requireNotNull(item.consumerDependency) {
                "Only consumer dependencies can be updated."
            }
            require(info.direct) { "${item.projectName}: update the parent package to change a transitive dependency." }
            val version = requireNotNull(ConsumerUpdatePolicy.target(info, mode)) {
                "${item.projectName}: no known ${mode.key} target. Refresh registry versions, check the current version, or deselect this package."
            }
            Change(item.projectName, info, version)
        }
        /**
         * Owner roots are compared after absolute-path normalization, so two spellings of the same
         * folder count as one project and all changes edit a single manifest.
         */
        require(changes.map { it.info.ownerRoot.toAbsolutePath().normalize() }.distinct().size == 1) {
            "Selected dependencies must belong to the same consumer project."
        }
        return changes
    }

    fun updateAll(content: String, changes: List<Change>): String {
        require(changes.isNotEmpty()) { "Select at least one package." }
        require(changes.map { it.info.ownerRoot.toAbsolutePath().normalize() }.distinct().size == 1) {
            "Selected dependencies must belong to the same consumer project."
        }
        // Pairs each section with the package name. A repeated pair means the same declaration
        // would be edited twice, and the second update would then fail its reference check against
        // text that was already changed.
        require(changes.flatMap { change -> change.info.sections.map { it to change.name } }.let { declarations ->
            declarations.distinct().size == declarations.size
        }) { "Selected declarations overlap. Refresh the list." }
        // Each update receives the text produced by the previous one, so later edits see earlier
        // replacements.
        return changes.fold(content) { updated, change ->
            update(updated, change.name, change.info, change.version)
        }
    }

    fun updatedReference(reference: String, version: String): String {
        require(PublicationVersionTemplate.isValid(version)) { "Invalid package version." }
        require(listOf("workspace:", "file:", "link:", "portal:", "patch:", "git:", "git+", "http:", "https:")
            .none { reference.startsWith(it) }) {
            "Local and non-registry references cannot be replaced from the registry version menu."
        }
        // For npm:@scope/pkg@^1.0.0 the target is @scope/pkg, and only ^1.0.0 is rewritten
        // recursively. An alias without a version part yields a blank target and is rejected.
        if (reference.startsWith("npm:")) {
            val target = reference.removePrefix("npm:").substringBeforeLast('@', "")
                .also { require(it.isNotBlank()) { "Unsupported npm alias." } }
            return "npm:$target@${updatedReference(reference.substringAfterLast('@'), version)}"
        }
        val trimmed = reference.trim()
        // References starting with ^ or ~ are handed to DependencyVersionUpdater to keep their
        // prefix. When it returns null, or the reference has no such prefix, the bare version
        // replaces it.
        return if (trimmed.startsWith('^') || trimmed.startsWith('~')) {
            DependencyVersionUpdater.update(reference, version) ?: version
        } else version
    }

    fun update(content: String, name: String, info: ConsumerDependencyInfo, version: String): String {
        require(info.direct && info.sections.isNotEmpty()) {
            "Transitive dependencies cannot be edited as direct manifest declarations."
        }
        val json = mapper.readTree(content)
        // Every listed section must still hold a string exactly equal to the reference seen when
        // the list was built, so stale data never overwrites a newer edit.
        require(info.sections.all { json.path(it).path(name).let { node ->
            node.isTextual && node.asText() == info.reference
        } }) {
            "The dependency declaration changed. Refresh the list before choosing a version."
        }
        // JSON-encoding the new reference gives a quoted, escaped literal that can be spliced into
        // the raw text.
        val replacement = mapper.writeValueAsString(updatedReference(info.reference, version))
        val edits = ManifestTextEdits.stringValues(content, mapper, info.sections, setOf(name))
        // Exactly one edit per section is required. Any other count means the name could not be
        // located unambiguously.
        require(edits.size == info.sections.size) { "Ambiguous dependency declarations. Refresh package.json." }
        return ManifestTextEdits.replace(content, edits, replacement)
    }
}
