/*
 * Orders matches by project name ignoring case, so "api" and "API" compare equal.
 */
package io.brilavio.services

import io.brilavio.model.DependencyMatch

class ProjectNameComparator : Comparator<DependencyMatch> {
    override fun compare(a: DependencyMatch, b: DependencyMatch): Int =
        compareValues(a.projectName.lowercase(), b.projectName.lowercase())
}
