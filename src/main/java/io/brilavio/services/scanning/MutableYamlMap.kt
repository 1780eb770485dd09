/*
 * Builds a YAML tree in mutable nodes that each hold an optional scalar and child nodes, and
 * freeze converts it recursively to SimpleYamlMap.
 */
package io.brilavio.services.scanning

private data class MutableYamlMap(
    val scalar: String? = null,
    val children: MutableMap<String, MutableYamlMap> = linkedMapOf()
) {
    fun freeze(): SimpleYamlMap =
        SimpleYamlMap(children.mapValues { (_, value) -> value.freeze() }, scalar)
}
