// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): the annotations that mark light services and
// their stored state. Written from the plug-in's calls.
package com.intellij.openapi.components

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage>)

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String)
