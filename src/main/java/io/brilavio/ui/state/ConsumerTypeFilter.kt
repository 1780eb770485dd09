/*
 * Decides whether a dependency match passes the consumer filter, by relation and package.json
 * section. Matches without consumer dependency data always pass.
 */
package io.brilavio.ui.state

import io.brilavio.model.DependencyMatch

internal data class ConsumerTypeFilter(
    val relations: Set<ConsumerDependencyRelation> =
        ConsumerDependencyRelation.entries.toSet(),
    val sections: Set<String> = ALL_SECTIONS
) {
    /**
     * Active whenever either set differs from the default, including a narrower or empty one.
     */
    val isActive: Boolean
        get() = relations != ConsumerDependencyRelation.entries.toSet() ||
            sections != ALL_SECTIONS

    fun matches(item: DependencyMatch): Boolean {
        val entry = item.consumerDependency ?: return true
        val directMatch = relations.contains(ConsumerDependencyRelation.DIRECT) &&
            entry.direct &&
            (sections == ALL_SECTIONS || entry.sections.any { it in sections })
        // A direct entry also counts as transitive when any of its lockfile nodes has parents in
        // the graph. A missing graph or node counts as having no parents.
        val hasTransitivePath = entry.direct &&
            entry.lockfileNodeIds.any { id ->
                !entry.graph?.nodes?.get(id)?.parents.isNullOrEmpty()
            }
        val transitiveMatch =
            relations.contains(ConsumerDependencyRelation.TRANSITIVE) &&
                (!entry.direct || hasTransitivePath) &&
                (sections == ALL_SECTIONS ||
                    entry.originSections.any { it in sections })
        return directMatch || transitiveMatch
    }

    companion object {
        val ALL_SECTIONS = linkedSetOf(
            "dependencies",
            "devDependencies",
            "peerDependencies",
            "optionalDependencies"
        )
    }
}
