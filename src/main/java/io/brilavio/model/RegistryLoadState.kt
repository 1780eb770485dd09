/*
 * States and outcomes of loading a dependency's registry information.
 */
package io.brilavio.model

enum class RegistryLoadState { NOT_CHECKED, LOADING, READY, UNKNOWN, NOT_FOUND, LOCAL_REFERENCE }
