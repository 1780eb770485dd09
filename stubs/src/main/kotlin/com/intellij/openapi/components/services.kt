// Stand-in for the IntelliJ Platform (the IDE hosting the plug-in): service<T>() for application and project services.
// Written from the plug-in's calls.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

/** The application-level service of type T. */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** The service of type T in this container (e.g. a project). */
inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
